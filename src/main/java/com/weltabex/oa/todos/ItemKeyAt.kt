/*
 * Maps a list position to the key its function derives from that item.
 */
package com.weltabex.oa.todos

class ItemKeyAt(
    private val key: Function1<Any?, Any?>?,
    private val items: List<*>?
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key!!.invoke(
        items!![index]
    )
}

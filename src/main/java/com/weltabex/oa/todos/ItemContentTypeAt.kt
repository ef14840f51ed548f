/*
 * Maps a list position to the content type its function computes for that item.
 */
package com.weltabex.oa.todos

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>?,
    private val items: List<*>?
) : Function1<Int, Any?> {
    /**
     * Throws if either constructor value is null or the index is out of range.
     */
    override fun invoke(index: Int): Any? = contentType!!.invoke(
        items!![index]
    )
}

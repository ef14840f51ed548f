/*
 * Maps a list index to the key that key produces for that item.
 */
package com.weltabex.oa.punch

private class PunchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}

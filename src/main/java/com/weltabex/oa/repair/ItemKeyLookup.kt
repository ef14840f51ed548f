/*
 * Maps a list index to the non-null key of that item.
 */
package com.weltabex.oa.repair

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(idx: Int): Any = key(items[idx])
}

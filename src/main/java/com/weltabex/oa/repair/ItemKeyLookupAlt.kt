/*
 * Looks up the key of the item at a given list index.
 */
package com.weltabex.oa.repair

internal class ItemKeyLookupAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(idx: Int): Any = key(items[idx])
}

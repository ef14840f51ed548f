/*
 * Returns key applied to items[idx]; an out-of-range idx throws.
 */
package com.weltabex.oa.repair

internal class ItemKeyLookupLast(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(idx: Int): Any = key(items[idx])
}

/*
 * Returns contentType applied to items[idx]; an out-of-range idx throws.
 */
package com.weltabex.oa.repair

internal class ItemContentLookupLast(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

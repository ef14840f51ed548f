/*
 * Looks up the content type of the item at a list index.
 */
package com.weltabex.oa.repair

internal class ItemContentLookupAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

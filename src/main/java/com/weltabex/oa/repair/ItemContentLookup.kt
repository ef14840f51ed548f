/*
 * Maps a list index to the content type of that index's item.
 */
package com.weltabex.oa.repair

internal class ItemContentLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

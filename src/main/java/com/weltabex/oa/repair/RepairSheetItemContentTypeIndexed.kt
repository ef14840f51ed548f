/*
 * Maps an index to the content type of the item at that index.
 */
package com.weltabex.oa.repair

private class RepairSheetItemContentTypeIndexed(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any>
): (Int) -> Any? {
    override fun invoke(index: Int): Any?  = contentType(items[index])
}

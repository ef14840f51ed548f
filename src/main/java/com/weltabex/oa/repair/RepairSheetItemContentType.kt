/*
 * Adapts a per-item content-type function into a lookup by index over items.
 */
package com.weltabex.oa.repair

private class RepairSheetItemContentType(
	private val contentType: (item: Any?) -> Any?,
	private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Looks up the item by index and returns the key function's result for it.
 */
package com.weltabex.oa.repair

private class RepairSheetItemKeyIndexed(
	private val key: (Any) -> Any?,
	private val items: List<Any>
): (Int) -> Any? {
	override fun invoke(index: Int): Any?  = key(items[index])
}

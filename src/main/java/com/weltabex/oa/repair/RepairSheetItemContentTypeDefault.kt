/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.weltabex.oa.repair

private object RepairSheetItemContentTypeDefault : (Any?) -> Any? {

	override fun invoke(item: Any?): Nothing? = null
}

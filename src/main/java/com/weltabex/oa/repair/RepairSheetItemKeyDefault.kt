/*
 * A key function that returns null for any item it is given.
 */
package com.weltabex.oa.repair

private object RepairSheetItemKeyDefault : (Any?) -> Any? {

	override fun invoke(item: Any?): Nothing? = null
}

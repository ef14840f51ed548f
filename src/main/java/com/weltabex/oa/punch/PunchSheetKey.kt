/*
 * Returns the key that key computes for the sheet at a given index.
 */
package com.weltabex.oa.punch

import com.weltabex.oa.repair.RepairSheet

private class PunchSheetKey(
    private val key: (RepairSheet) -> Any?,
    private val items: List<RepairSheet>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

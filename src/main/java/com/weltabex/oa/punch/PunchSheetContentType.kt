/*
 * Fetches the sheet at the given index and returns contentType's value for it.
 */
package com.weltabex.oa.punch

import com.weltabex.oa.repair.RepairSheet

private class PunchSheetContentType(
    private val contentType: (RepairSheet) -> Any?,
    private val items: List<RepairSheet>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

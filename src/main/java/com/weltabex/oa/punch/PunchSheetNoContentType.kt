/*
 * Gives null for every sheet, so no sheet gets a distinct content type.
 */
package com.weltabex.oa.punch

import com.weltabex.oa.repair.RepairSheet

private object PunchSheetNoContentType : (RepairSheet) -> Any? {
    override fun invoke(item: RepairSheet): Any? = null
}

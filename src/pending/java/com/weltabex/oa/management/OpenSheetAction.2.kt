package com.weltabex.oa.management

import com.weltabex.oa.repair.RepairSheet

/**
 * Click handler that passes the sheet's id to onOpen.
 */
private class OpenSheetAction(
    private val onOpen: (String) -> Unit,
    private val sheet: RepairSheet,
) : () -> Unit {
    override fun invoke() = onOpen(sheet.id)
}

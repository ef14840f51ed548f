/*
 * Turns a punch sheet or a repair sheet into a no-argument callback that, when invoked, passes
 * only the sheet's id to the given handler.
 */
package com.weltabex.oa.management

import com.weltabex.oa.punch.PunchSheetReference
import com.weltabex.oa.repair.RepairSheet

internal class OpenSheetAction(
    private val onSheet: (String) -> Unit,
    private val sheet: PunchSheetReference,
) : () -> Unit {
    override fun invoke() = onSheet(sheet.id)
}

internal class OpenRepairSheetAction(
    private val onOpen: (String) -> Unit,
    private val sheet: RepairSheet,
) : () -> Unit {
    override fun invoke() = onOpen(sheet.id)
}

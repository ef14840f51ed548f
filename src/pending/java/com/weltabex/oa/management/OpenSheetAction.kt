package com.weltabex.oa.management

import com.weltabex.oa.punch.PunchSheetReference

/**
 * Passes only the sheet id, not the whole reference, to onSheet.
 */
internal class OpenSheetAction(
    private val onSheet: (String) -> Unit,
    private val sheet: PunchSheetReference,
) : () -> Unit {
    override fun invoke() = onSheet(sheet.id)
}

/*
 * Creates a sheet through SheetApi from the JSON and attachments, then clears the creating flag,
 * stores the returned id and bumps the revision counter.
 */
package com.weltabex.oa.management

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.repair.RepairAttachment
import com.weltabex.oa.repair.SheetApi
import org.json.JSONObject

internal suspend fun createSheet(
    session: AuthSession,
    data: BootstrapData,
    sheetJson: JSONObject,
    attachments: List<RepairAttachment>,
    creatingSheet: MutableState<Boolean>,
    sheetId: MutableState<String?>,
    revision: MutableIntState,
) {
    // If create throws, the function exits here and none of the three states below change.
    val sheet = SheetApi(session, data).create(sheetJson, attachments)
    creatingSheet.value = false
    sheetId.value = sheet.id
    revision.intValue++
}

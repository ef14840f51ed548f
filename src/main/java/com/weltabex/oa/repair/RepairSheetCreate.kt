package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState
import com.weltabex.oa.auth.AppNavigationStore
import org.json.JSONObject

// Creates the sheet, then opens it and closes the create form.
internal fun create(
    api: RepairSheetSource,
    navigation: AppNavigationStore,
    detail: MutableState<RepairDetailState>,
    selectedId: MutableState<String?>,
    creating: MutableState<Boolean>,
): suspend (JSONObject, List<RepairAttachment>) -> Unit = { payload, attachments ->
    val saved = api.create(payload, attachments)
    navigation.setSheet(saved.id)
    detail.value = saved
    selectedId.value = saved.id
    creating.value = false
}

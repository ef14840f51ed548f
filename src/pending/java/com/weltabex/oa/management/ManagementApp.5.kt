package com.weltabex.oa.management

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the coroutine body for openSheet; a blank or whitespace-only id does nothing, so neither
 * the selection nor the message changes.
 */
private fun managementContent10Block(source: ManagementSource, id: String, selectedSheet: MutableState<String?>, message: MutableState<String?>): suspend CoroutineScope.() -> Unit = {
    if (id.isNotBlank()) {
        // Cleared before ticket is called, so the selection is already empty while that call runs,
        // and its result then lands in the message.
        selectedSheet.value = null
        message.value = source.ticket(id)
    }
}

private fun clearSheetSelection(selectedSheet: MutableState<String?>) {
    selectedSheet.value = null
}

private fun selectSheet(selectedSheet: MutableState<String?>, id: String) {
    selectedSheet.value = id
}

private fun showMessage(message: MutableState<String?>, text: String) {
    message.value = text
}

private fun clearMessage(message: MutableState<String?>) {
    message.value = null
}

private fun openSheet(scope: CoroutineScope, source: ManagementSource, selectedSheet: MutableState<String?>, message: MutableState<String?>, id: String) {
    // launch returns at once and the state changes happen later in the coroutine, so callers
    // cannot read them right after this call.
    scope.launch(block = managementContent10Block(source, id, selectedSheet, message))
}

/** Bumping the counter makes the current tab reload its data. */
private fun bumpRefresh(refreshCount: MutableIntState) {
    refreshCount.intValue++
}

private fun clearAttendanceSelection(selectedAttendance: MutableState<String?>) {
    selectedAttendance.value = null
}

private fun clearReportSelection(selectedReport: MutableState<String?>) {
    selectedReport.value = null
}

private fun updateQuery(query: MutableState<String>, text: String) {
    query.value = text
}

/** Shows the pane of the selected tab; unknown tabs show nothing. */
@Composable
private fun ManagementTabContent(
    week: ManagementWeek,
    query: MutableState<String>,
    selectedAttendance: MutableState<String?>,
    selectedReport: MutableState<String?>,
    selectedSheet: MutableState<String?>,
    sheetDialogOpen: MutableState<Boolean>,
    tab: MutableState<String>,
    refreshCount: MutableIntState,
    detail: MutableState<String>,
) {
    // All three panes share one query and one refresh counter, so search text typed in one tab
    // carries over to the next.
    when (tab.value) {
        "HOME" -> ManagementAttendance(
            week,
            query.value,
            { query.value = it },
            { refreshCount.intValue++ },
            detail.value,
            { selectedAttendance.value = it },
        )
        "REPORT" -> ManagementReports(
            week,
            query.value,
            { query.value = it },
            { refreshCount.intValue++ },
            detail.value,
            { selectedReport.value = it },
        )
        "TICKETS" -> ManagementSheets(
            week,
            query.value,
            { query.value = it },
            { refreshCount.intValue++ },
            detail.value,
            { selectedSheet.value = it },
            { sheetDialogOpen.value = true },
        )
    }
}

@Composable
private fun ManagementSurface(source: ManagementSource, key: String, state: MutableState<String>) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF14252B)) {
        ManagementContentBody(source, key, state)
    }
}

package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp

// The management sheets screen keeps the region, engineer, search and status filters, narrows the week's sheets
// by day and by those filters, and lays out the header, filters, summary and sheets grouped by project.
@Composable
fun ManagementSheets(data: ManagementWeek, date: String, onDate: (String) -> Unit, onRefresh: () -> Unit, error: String?, onOpen: (String) -> Unit, onInventory: () -> Unit = {}, onCreate: (() -> Unit)? = null) {
    // An empty string means this filter is off, and rememberSaveable keeps the choices across
    // activity recreation.
    val regionState = rememberSaveable { mutableStateOf("") }
    val engineerState = rememberSaveable { mutableStateOf("") }
    val searchState = rememberSaveable { mutableStateOf("") }
    val statusState = rememberSaveable { mutableIntStateOf(0) }
    // A blank filter matches every row. Search is a case-sensitive substring test on project,
    // cause and elevator joined with no separator, so a query can match across two fields.
    val filtered = data.sheets.filter { row -> dayText(row.createdAt) == date && (regionState.value.isBlank() || row.region == regionState.value) && (engineerState.value.isBlank() || row.sheet.engineerId == engineerState.value) && (searchState.value.isBlank() || (row.sheet.project + row.sheet.cause + row.sheet.elevator).contains(searchState.value)) }
    // Status 1 keeps unresolved outcomes, 2 keeps observe, 3 keeps unsigned sheets, and any other
    // value keeps all.
    val selected = filtered.filter { row -> when (statusState.intValue) { 1 -> row.sheet.outcome == "unresolved"; 2 -> row.sheet.outcome == "observe"; 3 -> row.sheet.signedAt == null; else -> true } }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { sheetsHeader(onCreate, date, data, onRefresh) }
        item { dateSelector(date, data, onDate) }
        // Chips and counts take rows before the status filter, so their numbers do not change when
        // a status is picked.
        item { statusChips(filtered, statusState) }
        item { sheetFilters(regionState, data, engineerState, searchState) }
        item { statusCounts(filtered, statusState) }
        if (error != null) item { errorItem(error, onRefresh) }
        item { resultSummary(selected) }
        if (selected.isEmpty()) item { noSheetsItem() }
        items(selected.groupBy { it.sheet.projectId }.entries.toList(), key = { projectEntryKey(it) }) { entry -> projectGroupItem(entry, onOpen) }
    }
}

package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppUser

@Composable
fun AppUser.InventoryScreen(isAdmin: Boolean, modifier: Modifier = Modifier) {
    val user = this
    // A new repository and empty data come with each user change.
    val source = remember(user) { InventoryRepo() }
    var data by remember(user) { mutableStateOf<InventoryData?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Resets to not busy whenever the admin flag changes.
    var busy by remember(isAdmin) { mutableStateOf(false) }
    var selectedIdState by remember { mutableStateOf<Int?>(null) }
    var mode by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    var detailExpanded by remember { mutableStateOf(false) }
    var logs by remember { mutableStateOf<List<InventoryLog>>(emptyList()) }
    var logsError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var refreshClicks by remember { mutableIntStateOf(0) }
    LaunchedEffect(user, refreshClicks) {
        try {
            val s = source.system()
            // The fetched system must be cached before data() is read, so the list reflects it. On
            // any failure the catch still shows data() with a fixed notice.
            source.cache(s)
            data = source.data()
            message = data?.err
        } catch (e: Throwable) {
            data = source.data()
            message = "采购系统未连接，显示基地缓存"
        }
    }
    LaunchedEffect(selectedIdState, detailExpanded) {
        val selected = selectedIdState ?: return@LaunchedEffect
        logsError = null
        // Logs are cleared before loading so the previous selection's entries never show. They
        // stay empty unless the user is admin and the detail is expanded.
        logs = emptyList()
        if (isAdmin && detailExpanded) {
            try {
                logs = source.itemLogs(selected)
                // An empty result reuses the shared banner, replacing any load error shown there.
                message = if (logs.isEmpty()) "无记录" else null
            } catch (e: Throwable) {
                logsError = inventoryErrorText(e)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier =
                Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (isAdmin) "配件管理" else "我的配件",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    TextButton(
                        onClick = remember { { refreshClicks++ } },
                        enabled = !busy,
                    ) { InventoryRefresh() }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    filterChips(user, data, detailExpanded, isAdmin) { detailExpanded = it }
                }
            }
            if (busy) item { inventoryBusyNote() }
            message?.let { s -> item { selectedItemBanner(s) { refreshClicks++ } } }
            item { modeSwitch(isAdmin, mode, expanded, { mode = it }, { expanded = it }) }
            item { searchField(query) { query = it } }
            if (isAdmin && mode != 0) {
                item { summaryRow(data, expanded) }
            }
            // Until the first load sets data, nothing below the search field is listed.
            data?.let { state ->
                val partList =
                    state.parts.filter {
                        query.isBlank() || it.title.contains(query, ignoreCase = true)
                    }
                val filtered =
                    partList.filter {
                        // Non-admins see only parts whose held value parses to a positive number.
                        // "2" shows, while "0", "-1", null and unparsable text count as not
                        // positive and are hidden.
                        isAdmin || (it.held?.toBigDecimalOrNull()?.signum() ?: 0) == 1
                    }
                // Mode 0 lists parts, 1 lists holders, any other value lists the log.
                when (mode) {
                    0 -> {
                        if (filtered.isEmpty()) item { emptyState(isAdmin) }
                        // Labels must be unique within the list, because LazyColumn rejects
                        // duplicate keys.
                        items(filtered, key = { it.label }) { InventoryItemRow(it, isAdmin) }
                    }
                    1 -> {
                        val holder =
                            state.holders.filter {
                                // Part and model are matched as one joined string, so part "A"
                                // with model "B" matches the query "AB".
                                query.isBlank() || (it.part + it.model).contains(query, ignoreCase = true)
                            }
                        if (holder.isEmpty()) item { holdersEmptyNote() }
                        items(holder, key = { it.label }) { InventoryHolderRow(it) }
                    }
                    else -> {
                        val itemLog =
                            logs.filter {
                                query.isBlank() || (it.part + it.model).contains(query, ignoreCase = true)
                            }
                        if (itemLog.isEmpty()) item { logsEmptyNote() }
                        items(itemLog, key = { it.label }) { InventoryLogRow(it) }
                        // The detail panel appears only in log mode with a selection.
                        selectedIdState?.let { selected ->
                            item {
                                inventoryDetail(
                                    scope,
                                    source,
                                    expanded,
                                    selected,
                                    busy,
                                    logs,
                                    onBusyChange = { busy = it },
                                    onLogsChange = { logs = it },
                                    onClose = { selectedIdState = null },
                                    onMessage = { message = it },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun ManagementSheets(
    onBack: () -> Unit,
    onlineRepository: OnlineEngineerRepository = remember(::OnlineEngineerRepository),
    offlineRepository: OfflineOaRepository = remember(::OfflineOaRepository),
) {
    val scope = rememberCoroutineScope()
    var week by remember { mutableStateOf<ManagementWeek?>(null) }

    var error by remember { mutableStateOf<String?>(null) }

    var area by remember { mutableStateOf("") }

    var person by remember { mutableStateOf("") }

    var query by remember { mutableStateOf("") }

    var status by remember { mutableIntStateOf(0) }

    fun load() {
        scope.launch {
            // If the online call returns null the offline copy is used, but if it throws, the
            // offline copy is never tried and the error path runs instead.
            kotlin.runCatching { onlineRepository.loadManagementWeek() ?: offlineRepository.loadManagementWeek() }
                .onSuccess {
                    // A successful load clears any earlier error message.
                    week = it
                    error = null
                }
                .onFailure { error = it.message ?: "审核数据加载失败" }
        }
    }

    // The Unit key runs this once when first composed, not on every recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AdminPageTitle("考勤 / 审核", "巡检单快速审核、发现问题与考勤结果确认", onBack, week?.let { "当前城市：${it.city}" } ?: "当前城市加载中")
        val current = week
        when {
            // The full-page failure appears only while no week has ever loaded; after a later
            // failed reload, the old week stays on screen and the error shows as a banner.
            current == null && error != null -> AdminFailure(error.orEmpty(), ::load)
            current == null -> AdminLoading()
            else -> {
                val items = current.sheets.filter { item ->
                    (area.isEmpty() || item.sheet.city == area) &&
                        (person.isEmpty() || item.sheet.engineerId == person) &&
                        (query.isBlank() || item.sheet.projectId.contains(query.trim(), ignoreCase = true))
                }
                // Tab index: 0 all, 1 unresolved, 2 observe, 3 awaiting signature
                val shown = items.filter { item ->
                    when (status) {
                        1 -> item.sheet.outcome == "unresolved"
                        2 -> item.sheet.outcome == "observe"
                        3 -> item.sheet.signedAt == null
                        else -> true
                    }
                }
                // groupBy keeps projects in the order they first appear in the filtered list, and
                // its keys are unique, so they are valid item keys below.
                val groups = shown.groupBy { it.sheet.projectId }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            // Option pairs are (value, label); an empty value means no filter
                            val areas = listOf("" to "全部区域") + listOf("重庆", "璧山", "遂宁").map { it to it }
                            val fromPeople = current.people.map { it.id to it.name }
                            val fromSheets = current.sheets.map { it.sheet.engineerId to it.sheet.engineer }
                            // distinctBy keeps the first pair per id, so a name from people wins
                            // over the engineer name on a sheet; ids that appear only on sheets
                            // are added after them.
                            val people = listOf("" to "全部人员") + (fromPeople + fromSheets).distinctBy { it.first }
                            AdminDropdown("全部区域", areas, area, { area = it })
                            AdminDropdown("全部人员", people, person, { person = it })
                            AdminSearch(query, { query = it }, "项目 / 故障", Modifier.weight(1f))
                        }
                    }
                    item {
                        // Counts come from the list filtered by area, person and search but before
                        // the status filter, so they stay the same whichever tab is selected.
                        val counts = listOf(
                            "全部 ${items.size}",
                            "未解决 ${items.count { it.sheet.outcome == "unresolved" }}",
                            "待观察 ${items.count { it.sheet.outcome == "observe" }}",
                            "待签字 ${items.count { it.sheet.signedAt == null }}",
                        )
                        AdminTabs(counts, status, { status = it })
                    }
                    // This banner holds a reload error while the previously loaded week is still
                    // displayed.
                    error?.let { message ->
                        item { AdminFailure(message, ::load) }
                    }
                    item {
                        val projects = shown.map { it.sheet.projectId }.distinct().size
                        // Elevators are keyed together with their project id, so the same elevator
                        // value under two projects counts twice.
                        val elevators = shown.flatMap { sheet -> sheet.sheet.elevators.map { sheet.sheet.projectId + it.first } }.distinct().size
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text("$projects 个项目 · $elevators 台电梯", color = adminMuted, fontSize = 11.sp)
                            Text("按最新填单时间", color = adminMuted, fontSize = 10.sp)
                        }
                    }
                    items(groups.entries.toList(), key = { it.key }) { entry ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            entry.value.forEach { item ->
                                Text("${item.sheet.engineer} · ${item.sheet.outcome}", fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

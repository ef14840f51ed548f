/*
 * Builds the Compose screens managers use to review repair sheets: a week-and-day list filtered by
 * region, engineer, search text and status and grouped by project; a detail view of one sheet; and
 * an in-app PDF preview that can save the file. The screen composables create the filter and tab
 * state holders and pass them down to small item composables that read and write them. A stat tile
 * or a status tab changes the shared status index, and the list recomposes. The detail screen
 * loads its sheet through ManagementSource in a LaunchedEffect keyed on the id, a reload counter
 * and an outside refresh key, and retry buttons bump that counter to run it again. Opening the PDF
 * swaps the detail list for ManagementPdf, which fetches bytes through the same source, renders
 * pages off the main thread and keeps the written file so the save launcher can copy it.
 */
package com.weltabex.oa.management

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.weltabex.oa.repair.outcomes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.repair.RepairSheet
import com.weltabex.oa.repair.outcomes
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The management sheets screen keeps the region, engineer, search and status filters, narrows the week's sheets
// by day and by those filters, and lays out the header, filters, summary and sheets grouped by project.
@Composable
fun ManagementSheets(data: ManagementWeek, date: String, onDate: (String) -> Unit, onRefresh: () -> Unit, error: String?, onOpen: (String) -> Unit, onInventory: () -> Unit = {}, onCreate: (() -> Unit)? = null) {
    // The four filter values use rememberSaveable, so they survive configuration changes. An empty
    // string or 0 means that filter is off.
    val regionState = rememberSaveable { mutableStateOf("") }
    val engineerState = rememberSaveable { mutableStateOf("") }
    val searchState = rememberSaveable { mutableStateOf("") }
    val statusState = rememberSaveable { mutableIntStateOf(0) }
    // A row passes only if its created-at day text equals date and every non-blank filter matches.
    // The search is a case-sensitive substring test over project, cause and elevator joined
    // together. The engineer filter compares ids, not names.
    val filtered = data.sheets.filter { row -> dayText(row.createdAt) == date && (regionState.value.isBlank() || row.region == regionState.value) && (engineerState.value.isBlank() || row.sheet.engineerId == engineerState.value) && (searchState.value.isBlank() || (row.sheet.project + row.sheet.cause + row.sheet.elevator).contains(searchState.value)) }
    // Status narrows the list further by the shared index: 1 keeps outcome "unresolved", 2 keeps
    // "observe", 3 keeps sheets with no signedAt, and any other value keeps all. The stats and tab
    // counts below use filtered, so they show totals before this step.
    val selected = filtered.filter { row -> when (statusState.intValue) { 1 -> row.sheet.outcome == "unresolved"; 2 -> row.sheet.outcome == "observe"; 3 -> row.sheet.signedAt == null; else -> true } }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Passes date, the week and onRefresh on as the title row's label, its reference for today
        // and its callback.
        item { sheetsTitleRow(onCreate, date, data, onRefresh) }
        item { weekView(date, data, onDate) }
        // The stat tiles and the status tabs write the same statusState, so choosing one also
        // moves the highlight on the other.
        item { dayStatsItem(filtered, statusState) }
        item { sheetFilters(regionState, data, engineerState, searchState) }
        item { statusCounts(filtered, statusState) }
        // The error row is added alongside the sheets, so sheets that were already loaded stay
        // visible beneath the failure message.
        if (error != null) item { errorItem(error, onRefresh) }
        item { resultSummary(selected) }
        if (selected.isEmpty()) item { noSheetsItem() }
        // groupBy keeps projects in the order their first sheet appears in selected. Each project
        // id occurs once, so it can serve as a unique lazy key.
        items(selected.groupBy { it.sheet.projectId }.entries.toList(), key = { projectEntryKey(it) }) { entry -> projectGroupItem(entry, onOpen) }
    }
}

@Composable
private fun sheetsTitleRow(
    onAction: (() -> Unit)?,
    viewModeLabel: String,
    today: ManagementWeek,
    onViewModeChange: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title column takes all remaining width, which pushes the optional new-sheet icon to
        // the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The subtitle reads "今天" when the chosen date equals the week's today value, and
            // otherwise shows the date text itself.
            AdminTitle(
                "维修",
                if (viewModeLabel == today.today) "今天" else viewModeLabel,
                onViewModeChange,
            )
        }
        // Without an action, no new-sheet button is shown.
        if (onAction != null) {
            IconButton(onClick = onAction, content = ComposableSingletonsManagementSheets.newSheetIcon)
        }
    }
}

@Composable
private fun weekView(selectedKey: String, week: ManagementWeek, onSelect: (String) -> Unit) {
    // Collects the day text of every sheet's creation time, so AdminWeek receives the set of days
    // that have at least one sheet. Days with many sheets appear once.
    val indices = week.sheets.map { dayText(it.createdAt) }.toSet()
    // onSelect is passed for both callback slots, so either one changes the chosen date the same
    // way.
    AdminWeek(selectedKey, indices, false, onSelect, onSelect)
}

// Saved filter value in the stats state: 0 = none, 1 = unresolved, 3 = awaiting signature.
private enum class SheetStatsMode(val index: Int) {
    /**
     * Unresolved and Unsigned reuse the status tab indices 1 and 3, so the tiles and the tabs
     * share one saved integer. No entry holds 2.
     */
    All(0), Unresolved(1), Unsigned(3);

    companion object {
        /**
         * Any saved value other than 1 or 3, including the observe tab's 2, maps to All.
         */
        fun from(saved: Int): SheetStatsMode {
            return when (saved) {
                1 -> Unresolved
                3 -> Unsigned
                else -> All
            }
        }
    }
}

private fun readStatsMode(state: MutableIntState): SheetStatsMode {
    return SheetStatsMode.from(state.intValue)
}

@Composable
private fun dayStatsItem(sheets: List<ManagementSheet>, statsMode: MutableIntState) {
    // Both counts run over the day-filtered sheets, before the status filter, so they match the
    // tab counts.
    val unresolved = sheets.count { it.sheet.outcome == "unresolved" }
    val unsigned = sheets.count { it.sheet.signedAt == null }
    val items = listOf(
        Triple("当日维修单", sheets.size.toString(), "张"),
        Triple("未解决", unresolved.toString(), "张"),
        Triple("待物业签字", unsigned.toString(), "张"),
    )
    // Turns the saved status into a tile position: tile 1 for unresolved, tile 2 for unsigned, -1
    // for none. While the observe tab (2) is active, no tile is highlighted.
    val selected = when (readStatsMode(statsMode)) {
        SheetStatsMode.Unresolved -> 1
        SheetStatsMode.Unsigned -> 2
        else       -> -1
    }
    // Keyed on the state holder, so the same lambda is reused across recompositions. For example,
    // tapping tile 2 stores 3, which the list filter reads as awaiting signature. Tapping tile 0
    // stores 0 and clears the status filter.
    val onSelect = remember(statsMode) {
        { index: Int ->
            statsMode.intValue = when (index) {
                1 -> SheetStatsMode.Unresolved.index
                2 -> SheetStatsMode.Unsigned.index
                else -> SheetStatsMode.All.index
            }
        }
    }
    AdminStats(items, selected, onSelect)
}

/**
 * A variant that loads its own data. It fetches the week starting on the Monday of the business
 * day, keeps its own filters in plain remember (not saveable), and lists only engineer and outcome
 * for each sheet under its project.
 */
@Composable
private fun ManagementSheets(
    onBack: () -> Unit,
    source: ManagementSource,
) {
    val scope = rememberCoroutineScope()
    var week by remember { mutableStateOf<ManagementWeek?>(null) }

    var error by remember { mutableStateOf<String?>(null) }

    var area by remember { mutableStateOf("") }

    var person by remember { mutableStateOf("") }

    var query by remember { mutableStateOf("") }

    var status by remember { mutableIntStateOf(0) }

    // Each call launches a new coroutine in the composition's scope. On success it replaces week
    // and clears the error. On failure it keeps any week already loaded and stores the message,
    // falling back to a fixed text when the message is null.
    fun load() {
        scope.launch {
            // The week start is recomputed from businessToday on every call, including retries.
            kotlin.runCatching { source.week(monday(businessToday())) }
                .onSuccess {
                    week = it
                    error = null
                }
                .onFailure { error = it.message ?: "审核数据加载失败" }
        }
    }

    // The Unit key loads once when the screen enters composition. Later loads come only from the
    // retry actions that call load.
    LaunchedEffect(Unit) {
        load()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AdminPageTitle("考勤 / 审核", "巡检单快速审核、发现问题与考勤结果确认", onBack, "")
        val current = week
        when {
            // The full-page failure shows only while nothing has loaded. Once a week exists,
            // errors appear as a list row instead.
            current == null && error != null -> AdminFailure(error.orEmpty(), ::load)
            current == null -> AdminLoading()
            else -> {
                // Unlike the public screen, no day filter applies here. The search trims the
                // query, ignores case and matches project and cause only.
                val items = current.sheets.filter { item ->
                    (area.isEmpty() || item.region == area) &&
                        (person.isEmpty() || item.sheet.engineerId == person) &&
                        (query.isBlank() || (item.sheet.project + item.sheet.cause).contains(query.trim(), ignoreCase = true))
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
                val groups = shown.groupBy { it.sheet.projectId }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            // Option pairs are (value, label); an empty value means no filter
                            val areas = listOf("" to "全部区域") + listOf("重庆", "璧山", "遂宁").map { it to it }
                            val fromPeople = current.people.map { it.id to it.name }
                            val fromSheets = current.sheets.map { it.sheet.engineerId to it.sheet.engineer }
                            // distinctBy keeps the first pair for each id, and roster entries come
                            // first, so the roster name wins. For example, roster ("e1","A") and a
                            // sheet's ("e1","B") yield one option labelled "A".
                            val people = listOf("" to "全部人员") + (fromPeople + fromSheets).distinctBy { it.first }
                            AdminDropdown("全部区域", areas, area, { area = it })
                            AdminDropdown("全部人员", people, person, { person = it })
                            AdminSearch(query, { query = it }, "项目 / 故障", Modifier.weight(1f))
                        }
                    }
                    item {
                        val counts = listOf(
                            "全部 ${items.size}",
                            "未解决 ${items.count { it.sheet.outcome == "unresolved" }}",
                            "待观察 ${items.count { it.sheet.outcome == "observe" }}",
                            "待签字 ${items.count { it.sheet.signedAt == null }}",
                        )
                        // Counts come from items, so they ignore the active tab. A sheet that is
                        // both unresolved and unsigned counts under two tabs, so the tab numbers
                        // need not add up to 全部.
                        AdminTabs(counts, status, { status = it })
                    }
                    // An error while a week is shown adds a retry row but keeps the stale list.
                    error?.let { message ->
                        item { AdminFailure(message, ::load) }
                    }
                    item {
                        val projects = shown.map { it.sheet.projectId }.distinct().size
                        // Elevators are counted per project by joining the project id with each
                        // elevator pair's first value. For example, projects p1 and p2 that each
                        // list elevator "3" give a count of 2.
                        val elevators = shown.flatMap { sheet -> sheet.sheet.elevators.map { sheet.sheet.projectId + it.first } }.distinct().size
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text("$projects 个项目 · $elevators 台电梯", color = adminMuted, fontSize = 11.sp)
                            Text("按最新填单时间", color = adminMuted, fontSize = 10.sp)
                        }
                    }
                    // One row per project, keyed by project id. Each row lists the engineer and
                    // raw outcome key of every sheet in it.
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

// Loads a maintenance sheet, shows its PDF when asked, and otherwise lays out its details in a
// lazy list.
@Composable
fun ManagementSheetDetail(
    id: String,
    source: ManagementSource,
    onBack: () -> Unit,
    onPhoto: (String) -> Unit,
    onVideo: (String) -> Unit,
    refreshKey: Int = 0,
) {
    // remember(id) resets sheet and error when a different id is shown. reload is not keyed to the
    // id and keeps counting.
    var sheet by remember(id) { mutableStateOf<ManagementSheet?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // pdfOpen is saveable, so an open preview survives recreation. It also resets to closed for a
    // new id.
    var pdfOpen by rememberSaveable(id) { mutableStateOf(false) }
    // Reruns the fetch when the id changes, when a retry bumps reload, or when the caller changes
    // refreshKey. A restart cancels the fetch that is still running.
    LaunchedEffect(id, reload.intValue, refreshKey) {
        try {
            sheet = source.sheet(id)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure, sheet keeps its last value, so a sheet loaded earlier stays on screen
            // under the message.
            error = e.message ?: "维修单读取失败"
        }
    }
    // ManagementPdf registers its own BackHandler later in composition, and that one takes
    // precedence while the preview shows. So back first closes the PDF, then leaves the detail.
    BackHandler(onBack = onBack)
    val loadedSheet = sheet
    // The preview opens only once a sheet is loaded. The early return leaves out the detail list
    // entirely while the PDF is shown.
    if (pdfOpen && loadedSheet != null) {
        ManagementPdf(source, loadedSheet.pdfUrl) { pdfOpen = false }
        return
    }
    // The list's own scope is handed to the builder, which adds every detail item into it.
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        managementSheetDetailContent(
            onBack = onBack,
            sheet = sheet,
            error = error,
            reload = reload,
            source = source,
            onCreatePhotoIssue = onPhoto,
            onCreateVideoIssue = onVideo,
            pdfOpen = { pdfOpen = true },
            scope = this,
        )
    }
}

/**
 * Adds the detail rows to a given LazyListScope from state holders instead of plain values. The
 * rows are: a back bar dated from the sheet, an error row with retry, a spinner while neither
 * sheet nor error exists, then cause, photos, videos, a PDF card and exit photos.
 */
fun addSheetDetailItems(
    onBack: () -> Unit,
    sheetState: MutableState<ManagementSheet?>,
    errorState: MutableState<String?>,
    retryCount: MutableIntState,
    source: ManagementSource,
    onPhotoClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    pdfState: MutableState<Boolean>,
    lazyColumn: LazyListScope,
) {
        lazyColumn.item {
            // The date label stays empty until a sheet is present.
            val date = sheetState.value?.let { dayText(it.createdAt, "M月d日") }.orEmpty()
            AdminBack("维修单详情", onBack, date)
        }
        if (errorState.value != null) {
            lazyColumn.item {
                val local = errorState.value!!
                // The retry lambda is remembered once inside this item. Each click increments
                // retryCount by one.
                AdminFailure(local, remember { { retryCount.intValue += 1 } })
            }
        }
        // 尚无数据且无错误
        if (sheetState.value == null && errorState.value == null) lazyColumn.item { CircularProgressIndicator() }
        val managementSheet = sheetState.value
        if (managementSheet != null) {
        val repairSheet = managementSheet.sheet
        lazyColumn.item {
        Column(modifier = Modifier.fillMaxWidth()) {
                AdminSection("用户故障", "问题描述和处理用照片") {}
                Text(
                    repairSheet.cause,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    color = adminInk,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
            }
        }
        lazyColumn.item {
        Column(modifier = Modifier.fillMaxWidth()) {
                AdminSection("详情照片", "照片和视频") {}
                // Only the first photo is shown large, at a width-to-height ratio of 2.222.
                // Clicking it passes the same photo path to onPhotoClick.
                repairSheet.photos.firstOrNull()?.let { photo ->
                    AdminImage(source, "/api/v1/mobile/repair-photos/${photo.first}/", "现场照片", Modifier.fillMaxWidth().aspectRatio(2.222f), true) { onPhotoClick("/api/v1/mobile/repair-photos/${photo.first}/") }
                }
                // onVideoClick receives the video's first value (its id), not a URL.
                repairSheet.videos.firstOrNull()?.let { video ->
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { onVideoClick(video.first) }) { OutlinedVideoLabel(video) }
                }
            }
        }
        // 其余照片(首张之后)两张一行
        val detailRows = repairSheet.photos.drop(1).chunked(2)
        // For example, five photos leave four after the first, chunked into two rows of two. Four
        // photos give one row of two and one row of one.
        lazyColumn.items(detailRows.size) { index ->
            DetailPhotoRow(detailRows, source, onPhotoClick)(this, index)
        }
        // Videos after the first share a single item, with one button each.
        if (repairSheet.videos.size > 1) {
            lazyColumn.item {
                repairSheet.videos.drop(1).forEach { video ->
                    OutlinedButton(onClick = { onVideoClick(video.first) }) { OutlinedVideoLabel(video) }
                }
            }
        }
        // A blank pdfUrl hides the PDF card. Tapping the card only sets pdfState to true.
        if (managementSheet.pdfUrl.isNotBlank()) {
            lazyColumn.item {
                AdminCard(onClick = { pdfState.value = true }) {
                    AdminInfoRow("PDF 维修单", "查看完整文档", adminTeal)
                }
            }
        }
        // The exit-photo section is added only when there are exit photos.
        if (repairSheet.exitPhotos.isNotEmpty()) {
            lazyColumn.item {
                AdminSectionLabel("出门照片")
                ExitPhotoList(source, repairSheet, onPhotoClick)
            }
        }
        lazyColumn.item { Spacer(Modifier.height(20.dp)) }
    }
}

/**
 * A standalone page for a sheet that is already loaded. It has a top bar with a back button and
 * two cards. The first card shows project, region, elevator, outcome badge, signature status and
 * times. The second shows cause, result and parts.
 */
@Composable
private fun ManagementSheetDetail(
    sheet: ManagementSheet,
    onBack: () -> Unit
) {
    val detailSheet = sheet.sheet
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ChevronLeft, "返回") }
            Text("维修单", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                AdminCard {
                    Row { Text(detailSheet.project, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold); Text(sheet.region, color = adminMuted, fontSize = 10.sp) }
                    Spacer(Modifier.height(7.dp))
                    Text(detailSheet.elevator, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // outcomes maps an outcome key to its label. An unknown key is shown as
                        // is, and the raw key is still passed as the badge's second argument.
                        AdminBadge(outcomes[detailSheet.outcome] ?: detailSheet.outcome, detailSheet.outcome)
                        Spacer(Modifier.weight(1f))
                        // Whether signedAt is set decides both the text and its colour: teal when
                        // signed, amber while waiting.
                        Text(if (detailSheet.signedAt != null) "✓ 物业已签字" else "待物业签字", color = if (detailSheet.signedAt != null) adminTeal else adminAmber, fontSize = 10.sp)
                    }
                    Spacer(Modifier.height(13.dp))
                    HorizontalDivider(color = adminLine)
                    Spacer(Modifier.height(11.dp))
                    SheetMeta("维修人员", detailSheet.engineer, "填单时间", dayText(sheet.createdAt, "MM-dd HH:mm"))
                    Spacer(Modifier.height(8.dp))
                    SheetMeta("报修时间", dayText(detailSheet.reportedAt, "MM-dd HH:mm"), "到达时间", dayText(detailSheet.arrivedAt, "MM-dd HH:mm"))
                    // The filler is only shown when someone other than the engineer filled in the sheet
                    if (sheet.reporter.isNotBlank() && sheet.reporter != detailSheet.engineer) {
                        Spacer(Modifier.height(8.dp)); Text("填写人：${sheet.reporter}", color = adminMuted, fontSize = 10.sp)
                    }
                }
            }
            item {
                AdminCard {
                    AdminSection("故障原因") { Text(detailSheet.cause) }
                    Spacer(Modifier.height(14.dp))
                    AdminSection("处理结果") { Text(detailSheet.result) }
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = adminLine)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text("配件信息", color = adminMuted, fontSize = 11.sp)
                        // Blank parts text shows "无".
                        Text(detailSheet.parts.ifBlank { "无" }, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun RepairCauseText(sheet: RepairSheet) {
    // Cause and result share a 13sp size with a 23sp line height.
    Text(sheet.cause, fontSize = 13.sp, lineHeight = 23.sp)
}

@Composable
private fun RepairResultText(sheet: RepairSheet) {
    Text(sheet.result, fontSize = 13.sp, lineHeight = 23.sp)
}

// Site record section: the first photo and the first video side by side
private fun LazyListScope.repairSheetMediaItem(
    sheet: RepairSheet,
    source: ManagementSource,
    onOpenImage: (String) -> Unit,
    onPlayVideo: (String) -> Unit
) {
    item {
        // The subtitle counts all photos and videos, though only the first of each is shown in
        // this row.
        AdminSection("现场记录", "${sheet.photos.size} 张照片 · ${sheet.videos.size} 段视频") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                sheet.photos.firstOrNull()?.let { photo ->
                    val path = "/api/v1/mobile/repair-photos/${photo.first}/"
                    // Both tiles use weight 1f. When only a photo or only a video exists, it fills
                    // the whole row; with both, each takes half.
                    AdminImage(source, path, "现场照片", Modifier.weight(1f).height(110.dp)) {
                        onOpenImage(path)
                    }
                }
                sheet.videos.firstOrNull()?.let { video ->
                    Box(modifier = Modifier.weight(1f).height(110.dp).clickable { onPlayVideo(video.first) }) {
                        AdminImage(source, "/api/v1/mobile/repair-videos/${video.first}/poster/", "视频封面", Modifier.fillMaxSize())
                        // The play icon and the duration are drawn over the poster in the same
                        // Box, centred and bottom-right. Integer division truncates the duration:
                        // 2500 ms reads "2 秒", and anything under 1000 ms reads "0 秒".
                        Icon(
                            Icons.Default.PlayCircleFilled,
                            "播放现场视频",
                            Modifier.size(34.dp).align(Alignment.Center),
                            tint = Color.White
                        )
                        // Duration is stored in milliseconds
                        Text(
                            "${video.second / 1000L} 秒",
                            Modifier.align(Alignment.BottomEnd).padding(7.dp),
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                }
            }
            // The empty-record note appears only when both lists are empty, which is also when the
            // row above draws nothing.
            if (sheet.photos.isEmpty() && sheet.videos.isEmpty()) {
                Text("此单未附现场记录", color = adminMuted, fontSize = 12.sp)
            }
        }
    }
}

// One button for every video after the first, which is already shown in the media row
private fun LazyListScope.repairSheetExtraVideosItem(
    sheet: RepairSheet,
    onPlayVideo: (String) -> Unit
) {
    // With zero or one video the item is still added but draws nothing.
    item {
        for (video in sheet.videos.drop(1)) {
            OutlinedButton(onClick = { onPlayVideo(video.first) }) {
                Icon(Icons.Default.PlayCircleFilled, null)
                // Same truncating conversion as the media row: 61999 ms reads "61 秒".
                Text("${video.second / 1000L} 秒", fontSize = 12.sp)
            }
        }
    }
}

// Composables for the signature card, the video label, the signature button and the exit-record item of the sheet detail.
@Composable private fun RowScope.OutlinedVideoLabel(video: Pair<String, Long>) { Icon(Icons.Default.PlayArrow, null); Text("现场视频 · ${video.second/1000}秒") }
/**
 * The signature image shows only when signatureUrl is non-blank, and tapping it passes that URL to
 * image. The subtitle depends on signedAt alone, whether or not signatureUrl is set.
 */
@Composable private fun LazyItemScope.SignatureCard(sheet: RepairSheet, record: ManagementSheet, source: ManagementSource, image: (String) -> Unit) { AdminCard { AdminSection("物业签字", if (sheet.signedAt != null) "已确认本次维修内容" else "等待物业确认") { if (record.signatureUrl.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) { AdminImage(source, record.signatureUrl, "物业签名", Modifier.width(110.dp).height(58.dp), true, { image(record.signatureUrl) }); Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) { Text(sheet.signedAt?.let { dayText(it, "M月d日 HH:mm") }.orEmpty(), fontSize = 11.sp, color = adminTeal); Text("物业确认本次到场维修内容", fontSize = 9.sp, color = adminMuted) } } else Text("维修人员已生成签字链接，等待物业签署。", fontSize = 12.sp, color = adminMuted, lineHeight = 20.sp) } } }
/**
 * Only sets the given flag to true.
 */
@Composable private fun LazyItemScope.SignatureButtonItem(showSignatureLink: MutableState<Boolean>) = OutlinedButton(onClick = { showSignatureLink.value = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(9.dp)) { Text("生成物业签字二维码/链接") }
/**
 * The subtitle is the exit time as MM-dd HH:mm, and empty when exitAt is null.
 */
@Composable private fun LazyItemScope.ExitRecordItem(sheet: RepairSheet, source: ManagementSource, image: (String) -> Unit) { AdminSection("关联离场记录", sheet.exitAt?.let { dayText(it, "MM-dd HH:mm") }.orEmpty()) { ExitPhotoList(source, sheet, image) } }

// One full-width image per exit photo; the first element of each pair is the photo id.
@Composable
private fun ExitPhotoList(source: ManagementSource, sheet: RepairSheet, onPhotoClick: (String) -> Unit) {
    // Each photo path is built from its id. remember, keyed by the callback and the url, hands
    // AdminImage the same click lambda across recompositions until either one changes.
    sheet.exitPhotos.forEach { photo ->
        val url = "/api/v1/mobile/repair-photos/${photo.first}/"
        AdminImage(
            source = source,
            path = url,
            contentDescription = "离场照片",
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            fill = true,
            onClick = remember(onPhotoClick, url) { { onPhotoClick(url) } },
        )
    }
}

@Composable
private fun LazyItemScope.SheetNumber(number: String) {
    // The sheet number is a full-width, centred, muted line at the foot of the detail.
    Text(
        text = number,
        color = adminMuted,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        fontSize = 10.sp,
    )
}

// Two label/value pairs side by side, each taking half of the row.
@Composable
private fun SheetMeta(
    leftLabel: String,
    leftValue: String,
    rightLabel: String,
    rightValue: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Within each half, SpaceBetween puts the label at the start and the value at the end.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(leftLabel, color = adminMuted, fontSize = 10.sp)
            Text(leftValue, fontSize = 10.sp)
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(rightLabel, color = adminMuted, fontSize = 10.sp)
            Text(rightValue, fontSize = 10.sp)
        }
    }
}

// Loads the PDF at [s], renders its pages and lets the user save a copy of the file.
@Composable
private fun ManagementPdf(source: ManagementSource, s: String, onBack: () -> Unit) {
    // While the preview is composed, back calls onBack, which closes the preview.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Pages, file and error are keyed by s, so a different PDF URL starts empty. reloadCount is
    // not keyed and only counts retries.
    var pages by remember(s) { mutableStateOf(emptyList<Bitmap>()) }
    var pdfFile by remember(s) { mutableStateOf<File?>(null) }
    var error by remember(s) { mutableStateOf<String?>(null) }
    var reloadCount by remember { mutableIntStateOf(0) }
    // The user picks a destination in the system picker. A null uri means the picker was
    // cancelled, and then nothing happens.
    val savePdf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        if (uri != null) {
            runCatching {
                // openOutputStream may return null. requireNotNull turns that into an exception,
                // which runCatching catches and shows as a save failure, the same as any copy
                // error.
                context.contentResolver.openOutputStream(uri).use { output ->
                    requireNotNull(output)
                    // pdfFile is set just before pages in the same success step, and the save
                    // button only appears once pages is non-empty, so pdfFile is set whenever the
                    // button starts this copy.
                    pdfFile!!.inputStream().use { it.copyTo(output) }
                }
            }.exceptionOrNull()?.let { error = "PDF 保存失败：${it.message}" }
        }
    }
    // Runs on entering composition, whenever s changes, and on each retry.
    LaunchedEffect(s, reloadCount) {
        try {
            val bytes = source.pdf(s)
            // Writing the file and rendering the bitmaps run on the IO dispatcher, which keeps
            // that work off the main thread.
            val (file, rendered) = withContext(Dispatchers.IO) { renderPdfPreview(context, bytes) }
            pdfFile = file
            pages = rendered
            error = null
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message ?: "PDF 读取失败"
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { PdfBackItem(onBack) }
        // The save button appears only once pages have rendered.
        if (pages.isNotEmpty()) {
            item { PdfPickItem(savePdf) }
        }
        // Retry bumps reloadCount, which restarts the effect with the same s. The message stays
        // until a later load succeeds.
        error?.let { message ->
            item { PdfErrorItem(message) { reloadCount++ } }
        }
        // Nothing rendered and no error yet: still loading
        if (pages.isEmpty() && error == null) {
            item { CircularProgressIndicator() }
        }
        // Each rendered page is drawn as a full-width image, in list order.
        items(pages) { page ->
            Image(
                bitmap = page.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun LazyItemScope.PdfBackItem(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = onBack) { Text("← 返回", style = MaterialTheme.typography.labelSmall) }
        Spacer(Modifier.width(12.dp))
        Text("文档预览", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun LazyItemScope.PdfPickItem(savePdf: ManagedActivityResultLauncher<String, Uri?>) {
    Row {
        // "document.pdf" is only the suggested name, which the user can change in the picker.
        Button(onClick = { savePdf.launch("document.pdf") }) { Text("保存PDF") }
    }
}

@Composable
private fun LazyItemScope.PdfErrorItem(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The message is shown in the theme's error colour, and the retry button calls onRetry.
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onRetry) { Text("重试", style = MaterialTheme.typography.labelSmall) }
    }
}

// PDF list items (back bar, download button, failure row) and the small state
// setters used by the sheet, detail and PDF screens.
@Composable
private fun LazyItemScope.PdfTitleItem(onBack: () -> Unit) {
    AdminBack(title = "维修单 PDF", onBack = onBack)
}

@Composable
private fun LazyItemScope.PdfDownloadButton(
    launcher: ManagedActivityResultLauncher<String, Uri?>
) {
    // Full-width button that suggests 电梯维修单.pdf as the file name.
    Button(
        onClick = { launcher.launch("电梯维修单.pdf") },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("下载 PDF")
    }
}

@Composable
private fun LazyItemScope.PdfFailureItem(
    message: String,
    retryCount: MutableIntState
) {
    // Each retry adds one to retryCount. In the detail screen this counter is passed as reload, a
    // key of the fetch effect, so the sheet is fetched again.
    AdminFailure(
        message = message,
        onRetry = { retryCount.intValue += 1 }
    )
}

/**
 * Each setter writes the given value straight into its state holder, with no checks.
 */
private fun setKeyword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStatusFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setWeekFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPageNumber(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSelectedSheet(state: MutableState<ManagementSheet>, value: ManagementSheet) {
    state.value = value
}

private fun setDetailTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPdfPages(state: MutableState<List<Bitmap>>, value: List<Bitmap>) {
    state.value = value
}

private fun setPdfFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setPdfError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Region, engineer (the roster and the sheets' engineers) and a search over project and fault.
@Composable
private fun sheetFilters(region: MutableState<String>, data: ManagementWeek, engineer: MutableState<String>, search: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // The region options are fixed: an empty value labelled 全部区域, then three region names used
        // as both value and label.
        AdminDropdown("全部区域", listOf("" to "全部区域") + listOf("重庆", "璧山", "遂宁").map { it to it }, region.value) { region.value = it }
        // Roster entries come first, so for an id that also appears on a sheet, the roster name is
        // the one kept.
        val people = listOf("" to "全部人员") + (data.people.map { it.id to it.name } + data.sheets.map { it.sheet.engineerId to it.sheet.engineer }).distinctBy { it.first }
        AdminDropdown("全部人员", people, engineer.value) { engineer.value = it }
        // weight(1f) gives the search box whatever width the two dropdowns leave.
        AdminSearch(search.value, { search.value = it }, "项目 / 故障", Modifier.weight(1f))
    }
}

// Status tabs with their counts: 0 all, 1 unresolved, 2 observe, 3 awaiting signature.
@Composable
private fun statusCounts(sheets: List<ManagementSheet>, status: MutableIntState) {
    // These counts use the day-filtered list, not the status-filtered one. A sheet that is
    // unresolved and unsigned counts under both tabs.
    val counts = listOf(
        "全部 ${sheets.size}",
        "未解决 ${sheets.count { it.sheet.outcome == "unresolved" }}",
        "待观察 ${sheets.count { it.sheet.outcome == "observe" }}",
        "待签字 ${sheets.count { it.sheet.signedAt == null }}",
    )
    // Writes the tab index into the same state the stat tiles use.
    AdminTabs(counts, status.intValue) { status.intValue = it }
}

@Composable
private fun errorItem(error: String, onRefresh: () -> Unit) = AdminFailure(error, onRefresh)

@Composable
private fun resultSummary(sheets: List<ManagementSheet>) {
    // Example: three sheets across two projects read "2 个项目 · 3 张维修单".
    Text("${sheets.map { it.sheet.projectId }.distinct().size} 个项目 · ${sheets.size} 张维修单", color = adminMuted, fontSize = 11.sp)
}

@Composable
private fun LazyItemScope.noSheetsItem() = ComposableSingletonsManagementSheets.noSheetsForDayItem(this)

/**
 * Keys each project group by its project id, which groupBy makes unique.
 */
private fun projectEntryKey(entry: Map.Entry<String, List<ManagementSheet>>): Any = entry.key

@Composable
private fun projectGroupItem(entry: Map.Entry<String, List<ManagementSheet>>, onOpen: (String) -> Unit) {
    // Each project group is drawn as one card holding all of its sheets.
    AdminCard { ManagementSheetsCardContent(entry.value, onOpen) }
}

// The loaded sheet: its card, cause and result, site media, signature, exit record and the PDF.
private fun managementSheetDetailContent(
    onBack: () -> Unit, sheet: ManagementSheet?, error: String?, reload: MutableIntState, source: ManagementSource,
    onCreatePhotoIssue: (String) -> Unit, onCreateVideoIssue: (String) -> Unit, pdfOpen: () -> Unit, scope: LazyListScope,
) {
    // The back bar shows in every state. Its date stays blank until a sheet loads.
    scope.item { AdminBack("维修单详情", onBack, sheet?.let { dayText(it.createdAt, "M月d日") }.orEmpty()) }
    // The error row appears even when a sheet is loaded. Its retry increments reload, which
    // restarts the fetch.
    error?.let { message -> scope.item { PdfFailureItem(message, reload) } }
    // Without a sheet, the list has only the back bar, the error row if any, and a spinner when
    // there is no error. The return skips everything else.
    if (sheet == null) {
        if (error == null) scope.item(content = ComposableSingletonsManagementSheets.sheetLoadingItem)
        return
    }
    val repair = sheet.sheet
    scope.item {
        AdminCard {
            Row { Text(repair.project, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold); Text(sheet.region, color = adminMuted, fontSize = 10.sp) }
            Text(repair.elevator, fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AdminBadge(outcomes[repair.outcome] ?: repair.outcome, repair.outcome)
                Spacer(Modifier.weight(1f))
                Text(if (repair.signedAt != null) "✓ 物业已签字" else "待物业签字", color = if (repair.signedAt != null) adminTeal else adminAmber, fontSize = 10.sp)
            }
            Spacer(Modifier.height(8.dp))
            SheetMeta("维修人员", repair.engineer, "填单时间", dayText(sheet.createdAt, "MM-dd HH:mm"))
            SheetMeta("报修时间", dayText(repair.reportedAt, "MM-dd HH:mm"), "到达时间", dayText(repair.arrivedAt, "MM-dd HH:mm"))
        }
    }
    scope.item {
        AdminCard {
            AdminSection("故障原因") { RepairCauseText(repair) }
            Spacer(Modifier.height(12.dp))
            AdminSection("处理结果") { RepairResultText(repair) }
            Text("配件信息：${repair.parts.ifBlank { "无" }}", color = adminMuted, fontSize = 11.sp)
        }
    }
    // Site photos, the signature image and exit photos all go to onCreatePhotoIssue, and video
    // taps go to onCreateVideoIssue.
    scope.repairSheetMediaItem(repair, source, onCreatePhotoIssue, onCreateVideoIssue)
    scope.repairSheetExtraVideosItem(repair, onCreateVideoIssue)
    scope.item { SignatureCard(repair, sheet, source, onCreatePhotoIssue) }
    // The exit card appears when an exit time or any exit photo exists.
    if (repair.exitAt != null || repair.exitPhotos.isNotEmpty()) scope.item { AdminCard { ExitRecordItem(repair, source, onCreatePhotoIssue) } }
    // The PDF button appears only for a non-blank pdfUrl. pdfOpen sets the detail screen's flag,
    // which swaps the list for the preview.
    if (sheet.pdfUrl.isNotBlank()) scope.item { OutlinedButton(onClick = pdfOpen, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsManagementSheets.viewPdfButtonContent) }
    // The sheet number is always the last item.
    scope.item { SheetNumber(repair.number) }
}

/*
 * Renders the management view of one day's attendance and the detail page of a single visit.
 * ManagementAttendance takes the week's visits and narrows them to the selected date, then by
 * region and search text, then by the active stat filter. It sorts what remains and groups it by
 * project or by employee into AttendanceRow entries, and tapping a row sends the visit id up
 * through onOpen. Grouping, region, query and filter mode are kept in rememberSaveable state,
 * while changing the date and refreshing are left to the caller through onDate and onRefresh.
 * ManagementVisitDetail lays out the entry and exit punches, notes, attachments and repair sheets
 * of one visit, and hands photo paths and sheet ids back through callbacks.
 */
package com.weltabex.oa.management

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.weltabex.oa.punch.PunchSheetReference
import com.weltabex.oa.repair.outcomes
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Everything below is recomputed from data.visits and date on each recomposition, so a new date
 * from onDate rebuilds the lists, stats and week dots together.
 */
@Composable
fun ManagementAttendance(
    data: ManagementWeek,
    date: String,
    onDate: (String) -> Unit,
    onRefresh: () -> Unit,
    error: String?,
    onOpen: (String) -> Unit
) {
    // 0 groups by project and 1 by employee, matching the index order of the segmented buttons
    // below.
    var groupMode by rememberSaveable { mutableIntStateOf(0) }
    var region by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    // 0 shows all visits, 1 only visits in progress on the date, and 2 only visits with an
    // abnormal punch on the date.
    var filterMode by rememberSaveable { mutableIntStateOf(0) }
    val visits = data.visits.filter { it.onDay(date) }
    // A blank region or query matches everything. The query is a case-sensitive substring test on
    // project name and actor joined with no separator, so text that spans the end of the name and
    // the start of the actor also matches.
    val filtered = visits.filter {
        (region.isBlank() || it.region == region) &&
            (query.isBlank() || "${it.visit.project.name}${it.visit.actor}".contains(query))
    }
    // Descending on a Boolean puts in-progress visits (true) first, and within each half the
    // newest entry time comes first. For example, an in-progress 08:00 visit sorts above a
    // finished 10:00 one.
    val shown = filtered.filter {
        when (filterMode) {
            1 -> it.inProgress(date)
            2 -> it.abnormalOn(date)
            else -> true
        }
    }.sortedWith(compareByDescending<ManagementVisit> { it.inProgress(date) }.thenByDescending { it.visit.entry.time })
    // Each visit is tested against the seven days from shiftDay(monday(date), 0) to
    // shiftDay(monday(date), 6). The set is built from all data.visits, so the dots ignore the
    // region, query and filter choices.
    val weekDots = data.visits.flatMap { visit ->
        (0..6).map { shiftDay(monday(date), it) }.filter { visit.onDay(it) }
    }.toSet()
    LazyColumn(
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The subtitle shows a "today" label only when date equals data.today, and the raw date
        // string otherwise.
        item { AdminTitle("打卡情况", if (date == data.today) "今天" else date, onRefresh) }
        item {
            // Picking a day and jumping to a day both go through onDate, so the caller owns the
            // date.
            AdminWeek(
                selected = date,
                dots = weekDots,
                onSelect = onDate,
                onWeek = onDate
            )
        }
        // The stats count filtered, not shown, so their numbers stay the same when filterMode
        // changes. People are counted by distinct employeeId. The abnormal figure counts punches
        // rather than visits: a visit whose entry and exit are both abnormal on date adds 2. In
        // onSelect, picking the index that is already active resets filterMode to 0, so selecting
        // 2 twice returns to showing all.
        item {
            AdminStats(
                listOf(
                    Triple("当日有记录", filtered.map { it.employeeId }.distinct().size.toString(), "人"),
                    Triple("现场工作中", filtered.filter { it.inProgress(date) }.map { it.employeeId }.distinct().size.toString(), "人"),
                    Triple(
                        "非正常打卡",
                        filtered.sumOf { visit ->
                            listOfNotNull(visit.visit.entry, visit.visit.exit).count { dayText(it.time) == date && it.abnormal }
                        }.toString(),
                        "条"
                    )
                ),
                selected = if (filterMode == 0) -1 else filterMode,
                onSelect = { filterMode = if (filterMode == it) 0 else it }
            )
        }
        item {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                listOf("按项目", "按人员").forEachIndexed { index, label ->
                    SegmentedButton(
                        selected = groupMode == index,
                        onClick = { groupMode = index },
                        shape = SegmentedButtonDefaults.itemShape(index, 2),
                        label = { Text(label, fontSize = 13.sp) }
                    )
                }
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The empty key stands for all regions, which the isBlank check in filtered treats
                // as no region filter.
                AdminDropdown(
                    label = "全部区域",
                    options = listOf("" to "全部区域") + listOf("重庆", "璧山", "遂宁").map { it to it },
                    value = region,
                    onChange = { region = it }
                )
                // weight(1f) lets the search field take the row width left after the dropdown.
                AdminSearch(query, { query = it }, "搜索项目或人员", Modifier.weight(1f))
            }
        }
        // While a filter is active, a badge names it, and the trailing button sets filterMode back
        // to 0.
        if (filterMode != 0) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AdminBadge(if (filterMode == 1) "仅看现场工作中" else "仅看非正常打卡", if (filterMode == 2) "warning" else "normal")
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { filterMode = 0 }) { Text("查看全部") }
                }
            }
        }
        // The error card sits between the controls and the list, and its retry calls the same
        // onRefresh as the title.
        error?.let { item { AdminFailure(it, onRefresh) } }
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Counts distinct projects or employees in shown, so, unlike the stats, this
                // figure does follow filterMode.
                val count = if (groupMode == 0) shown.map { it.visit.projectId }.distinct().size else shown.map { it.employeeId }.distinct().size
                Text(if (groupMode == 0) "$count 个项目有记录" else "$count 人有记录", color = adminMuted, fontSize = 11.sp)
                Text("现场工作中优先", color = adminMuted, fontSize = 10.sp)
            }
        }
        // An empty shown list also yields no groups below, so this message is the only list
        // content.
        if (shown.isEmpty()) {
            item { AdminEmpty("当前日期没有打卡记录") }
        }
        if (groupMode == 0) {
            // groupBy keeps encounter order, so groups are ordered by their highest-sorted visit
            // and each group stays sorted inside. projectId keys keep each group's LazyColumn item
            // stable across recompositions, and the title comes from the group's first visit.
            items(shown.groupBy { it.visit.projectId }.entries.toList(), key = { it.key }) { group ->
                AttendanceGroup(group.value.first().visit.project.name, group.value) { visit ->
                    AttendanceRow(visit, date, false) { onOpen(visit.visit.id) }
                }
            }
        } else {
            // Same as the project branch, keyed by employeeId with the first visit's actor as the
            // title. showProject is true here, so rows name the project under the person.
            items(shown.groupBy { it.employeeId }.entries.toList(), key = { it.key }) { group ->
                AttendanceGroup(group.value.first().visit.actor, group.value) { visit ->
                    AttendanceRow(visit, date, true) { onOpen(visit.visit.id) }
                }
            }
        }
    }
}

/**
 * Renders one visit as a tappable row. Its status and abnormal line are judged against date, not
 * against the visit's own day.
 */
@Composable
internal fun AttendanceRow(
    visit: ManagementVisit,
    date: String,
    showProject: Boolean,
    onOpen: () -> Unit
) {
    val punch = visit.visit
    val inProgress = visit.inProgress(date)
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar appears only when showProject is false, and the 40dp indent of the result
            // text below follows the same switch.
            if (!showProject) AdminAvatar(punch.actor)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (showProject) punch.project.name else punch.actor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    AdminBadge(punch.workType, "muted")
                }
                // A time that falls on date is shown as HH:mm, and any other day as MM-dd HH:mm,
                // so an entry on the previous evening shows its month and day. The exit and
                // elevator parts are appended only when present.
                Text(
                    "${dayText(punch.entry.time, if (dayText(punch.entry.time) == date) "HH:mm" else "MM-dd HH:mm")} 入场" +
                        punch.exit?.let { " · ${dayText(it.time, if (dayText(it.time) == date) "HH:mm" else "MM-dd HH:mm")} 离场" }.orEmpty() +
                        punch.elevators.takeIf { it.isNotEmpty() }?.let { " · ${it.joinToString("、")}" }.orEmpty(),
                    color = adminMuted,
                    fontSize = 10.sp,
                    lineHeight = 17.sp
                )
            }
            // In progress wins over everything else. Otherwise a visit with an exit reads as left,
            // and one with no exit reads as not yet left.
            Text(
                when {
                    inProgress -> "现场中"
                    punch.exit != null -> "已离场"
                    else -> "尚未离场"
                },
                color = if (inProgress) adminTeal else adminMuted,
                fontSize = 10.sp
            )
            Icon(Icons.Default.ChevronRight, null, Modifier.size(15.dp), tint = adminMuted)
        }
        // The result text is clipped to two lines with an ellipsis.
        if (punch.result.isNotBlank()) {
            Text(
                punch.result,
                color = adminMuted,
                fontSize = 11.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = if (showProject) 0.dp else 40.dp)
            )
        }
        // The extra description appears only for projects flagged isOther.
        if (punch.project.isOther) Text(punch.otherDescription, color = adminMuted, fontSize = 11.sp)
        if (visit.abnormalOn(date)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.WarningAmber, null, Modifier.size(14.dp), tint = adminAmber)
                Text("非正常打卡", color = adminAmber, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                // Entry is checked before exit, so when both are abnormal on date the entry's
                // reason is shown. A null reason becomes an empty string.
                Text(
                    listOfNotNull(punch.entry, punch.exit).firstOrNull { dayText(it.time) == date && it.abnormal }?.reason.orEmpty(),
                    color = adminAmber,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Shows one visit in full. Photo paths and repair-sheet ids go back to the caller rather than
 * being opened here.
 */
@Composable
fun ManagementVisitDetail(
    row: ManagementVisit,
    source: ManagementSource,
    onBack: () -> Unit,
    onPhoto: (String) -> Unit,
    onSheet: (String) -> Unit
) {
    // The system back gesture goes to the same onBack as the header, so this screen closes through
    // one path.
    BackHandler(onBack = onBack)
    val punch = row.visit
    LazyColumn(
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { AdminBack("打卡详情", onBack) }
        item {
            AdminCard {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    AdminAvatar(punch.actor)
                    Column(Modifier.weight(1f)) {
                        Text(punch.actor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text(punch.project.name, color = adminTeal, fontSize = 14.sp)
                    }
                    AdminBadge(punch.workType)
                }
                Spacer(Modifier.height(10.dp))
                if (punch.elevators.isNotEmpty()) Text("电梯：${punch.elevators.joinToString("、")}", color = adminMuted, fontSize = 12.sp)
                if (punch.project.isOther) Text(punch.otherDescription, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
        // Entry and exit cards come from the same code. Exit may be null, and then the header and
        // body show placeholders instead of a photo.
        listOf("入场打卡" to punch.entry, "离场打卡" to punch.exit).forEach { (title, photo) ->
            item {
                AdminCard {
                    // Punch times here include seconds, and a missing exit puts a not-yet-left
                    // label in the header.
                    AdminSection(title, photo?.let { dayText(it.time, "MM-dd HH:mm:ss") } ?: "尚未离场") {
                        if (photo != null) {
                            if (photo.abnormal) {
                                AdminBadge("非正常打卡", "warning")
                                Text(photo.reason.orEmpty(), color = adminAmber, fontSize = 12.sp)
                            }
                            Text(
                                photo.position?.address?.takeIf { it.isNotBlank() } ?: "未获取到有效定位",
                                color = adminMuted,
                                fontSize = 12.sp,
                                lineHeight = 20.sp
                            )
                            // The path is resolved once, so the image shown and the path passed to
                            // onPhoto are the same.
                            val path = visitPhotoPath(photo.path)
                            AdminImage(source, path, title, Modifier.fillMaxWidth().height(220.dp), fill = true) { onPhoto(path) }
                        } else {
                            Text("当前没有离场记录", color = adminMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // The card appears when either text is present. If only the issue is filled in, the result
        // line shows a not-yet-filled placeholder.
        if (punch.issue.isNotBlank() || punch.result.isNotBlank()) {
            item {
                AdminCard {
                    if (punch.issue.isNotBlank()) {
                        Text("故障内容", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(punch.issue, fontSize = 13.sp, lineHeight = 22.sp)
                        Spacer(Modifier.height(12.dp))
                    }
                    Text("工作内容 / 处理结果", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(punch.result.ifBlank { "尚未填写" }, fontSize = 13.sp, lineHeight = 22.sp)
                }
            }
        }
        // Attachments are emitted by index with no key, while repair sheets are keyed by id.
        items(punch.attachments.size) { index -> AttachmentItem(punch.attachments[index], source, onPhoto) }
        items(punch.repairSheets, key = { it.id }) { sheet -> RepairSheetItem(sheet, onSheet) }
    }
}

// One card per project or person: its name over the rows, divided by lines.
@Composable
private fun AttendanceGroup(title: String, visits: List<ManagementVisit>, row: @Composable (ManagementVisit) -> Unit) {
    AdminCard {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        visits.forEach { HorizontalDivider(color = adminLine); row(it) }
    }
}

// An attachment of the visit is a photo reference; tapping it opens the photo.
@Composable
private fun AttachmentItem(reference: String, source: ManagementSource, onPhoto: (String) -> Unit) {
    val path = visitPhotoPath(reference)
    AdminCard { AdminImage(source, path, "现场照片", Modifier.fillMaxWidth().height(180.dp), true, remember(onPhoto, path) { OpenPhotoAction(onPhoto, path) }) }
}

// A repair sheet written on this visit; tapping it opens the sheet.
@Composable
private fun RepairSheetItem(sheet: PunchSheetReference, onSheet: (String) -> Unit) {
    AdminCard(onClick = remember(onSheet, sheet) { OpenSheetAction(onSheet, sheet) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("维修单 ${sheet.number}", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            AdminBadge(outcomes[sheet.outcome] ?: sheet.outcome, sheet.outcome)
        }
        Text(sheet.cause, color = adminMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

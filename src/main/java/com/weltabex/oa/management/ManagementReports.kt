/*
 * Two Compose screens give a manager a view of employees' daily reports, both drawn from one
 * ManagementWeek snapshot. ManagementReports narrows the week's reports to the chosen date and
 * works out who is pending from the people list. It then shows counts, a progress bar, tabs and
 * rows, and a tap on a row passes the employee id up through onOpen. ManagementReportDetail takes
 * that id and the date and shows one employee's report, the days they submitted and their next-day
 * plan. The caller owns the date, refresh and error state, and these screens keep only tab, region
 * and search text.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ManagementReports(
    data: ManagementWeek,
    date: String,
    onDate: (String) -> Unit,
    onRefresh: () -> Unit,
    error: String?,
    onOpen: (String) -> Unit,
) {
    // 0 = all, 1 = submitted, 2 = not submitted
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // An empty region means no region filter; rememberSaveable keeps tab, region and query across
    // configuration changes.
    var region by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    // Dates match by string equality here, while the later <= and > checks compare the date text
    // lexically.
    val reports = data.reports.filter { it.date == date }
    // A person counts for the day only if they have no joinedOn or joined on or before it, and
    // anyone whose region is "全部" passes every region filter.
    val people = data.people
        .filter { it.joinedOn == null || it.joinedOn <= date }
        .filter { region.isBlank() || it.region == region || it.region == "全部" }
        .filter { query.isBlank() || it.name.contains(query) }
    val visible = reports
        .filter { region.isBlank() || it.region == region || it.region == "全部" }
        .filter { query.isBlank() || it.name.contains(query) }
    // Pending is checked against all of the day's reports, not just visible ones, so someone who
    // submitted is never listed as pending even when their report row is filtered out by region or
    // name.
    val pending = people.filterNot { person -> reports.any { it.employeeId == person.id } }
    // Total is the union of eligible people and visible submitters, so reports from ids absent
    // from people still count: people {a,b,c} plus submitters {b,d} gives 4 distinct ids, and the
    // bar below shows 2/4.
    val total = (people.map { it.id } + visible.map { it.employeeId }).distinct().size
    LazyColumn(
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { AdminTitle("员工日报", if (date == data.today) "今天" else date, onRefresh) }
        // Days that have any report are marked, and both a single-day pick and a week change go to
        // onDate.
        item { AdminWeek(date, data.reports.map { it.date }.toSet(), onSelect = onDate, onWeek = onDate) }
        item {
            AdminCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("当日提交情况", color = adminMuted, fontSize = 10.sp)
                        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(visible.size.toString(), color = adminTeal, fontSize = 29.sp, fontWeight = FontWeight.SemiBold, lineHeight = 35.sp)
                            Text("/ $total 人已提交", color = adminMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
                        }
                    }
                    // Tapping the pending count switches straight to the not-submitted tab.
                    TextButton(onClick = { tab = 2 }) { Text("${pending.size} 人未提交", color = adminAmber, fontSize = 13.sp) }
                }
                Spacer(Modifier.height(10.dp))
                // The zero check keeps an empty day from dividing by zero and showing a NaN
                // progress.
                LinearProgressIndicator(
                    progress = { if (total == 0) 0f else visible.size.toFloat() / total },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = adminTeal,
                    trackColor = adminSoft,
                )
            }
        }
        // Tab positions must stay in the order 0 all, 1 submitted, 2 not submitted, because the
        // rendering below branches on those values.
        item { AdminTabs(listOf("全部 $total", "已提交 ${visible.size}", "未提交 ${pending.size}"), tab) { tab = it } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The empty-string key stands for all regions, matching the isBlank checks in the
                // filters above.
                AdminDropdown("全部区域", listOf("" to "全部区域") + listOf("重庆", "璧山", "遂宁").map { it to it }, region, { region = it })
                AdminSearch(query, { query = it }, "搜索员工", Modifier.weight(1f))
            }
        }
        // The failure card appears only while error is non-null, and its retry action reuses
        // onRefresh.
        error?.let { item { AdminFailure(it, onRefresh) } }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(if (tab == 2) "${pending.size} 人未提交" else "${visible.size} 份日报", color = adminMuted, fontSize = 11.sp)
                Text("按提交时间排序", color = adminMuted, fontSize = 10.sp)
            }
        }
        // The all tab shows both lists, submitted reports first and then pending people; tab 1
        // skips the pending list, and tab 2 skips this one.
        if (tab != 2) {
            // Report ids serve as lazy-list keys, so they must be unique within the day's reports.
            items(visible, key = { it.id }) { report ->
                Surface(Modifier.fillMaxWidth().clickable { onOpen(report.employeeId) }, shape = RoundedCornerShape(10.dp), color = adminCard, shadowElevation = 4.dp) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        AdminAvatar(report.name)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(report.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text("${report.region} · ${reportTime(report.submittedAt)} 提交", color = adminMuted, fontSize = 10.sp)
                        }
                        AdminBadge("已提交")
                        Text("›", color = adminMuted, fontSize = 15.sp)
                    }
                }
            }
        }
        if (tab != 1) {
            // Prefixed so pending keys never collide with report ids
            items(pending, key = { "pending-${it.id}" }) { person ->
                Surface(Modifier.fillMaxWidth().clickable { onOpen(person.id) }, shape = RoundedCornerShape(10.dp), color = adminCard, shadowElevation = 4.dp) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        AdminAvatar(person.name)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(person.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(person.region, color = adminMuted, fontSize = 10.sp)
                        }
                        AdminBadge("未提交", "warning")
                    }
                }
            }
        }
        // Each tab gets an empty state only when its own list is empty; on the all tab, total
        // being 0 means neither list has rows. A date that sorts after today gets the not-yet
        // message.
        if ((tab == 1 && visible.isEmpty()) || (tab == 2 && pending.isEmpty()) || (tab == 0 && total == 0)) {
            item { AdminEmpty(if (date > data.today) "这一天还没有日报" else "没有符合条件的员工日报") }
        }
    }
}

/**
 * Submission times are shown as hour and minute via dayText, in whatever clock and unit dayText
 * applies.
 */
internal fun reportTime(value: Long) = dayText(value, "HH:mm")

@Composable
fun ManagementReportDetail(
    data: ManagementWeek,
    date: String,
    employeeId: String,
    onBack: () -> Unit,
    onDate: (String) -> Unit,
) {
    // System back is routed to the same onBack as the title bar's back action.
    BackHandler(onBack = onBack)
    // Only the first report for this employee and date is used; history holds every report of
    // theirs in the week, whatever the date.
    val report = data.reports.firstOrNull { it.employeeId == employeeId && it.date == date }
    val person = data.people.firstOrNull { it.id == employeeId }
    val history = data.reports.filter { it.employeeId == employeeId }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { AdminBack("日报详情", onBack, "历史日报") }
        item {
            AdminCard {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The name falls back from the people entry to today's report to any earlier
                    // report, so someone missing from people can still be shown.
                    AdminAvatar(person?.name ?: report?.name ?: history.firstOrNull()?.name ?: "")
                    Column(Modifier.weight(1f)) {
                        Text(person?.name ?: report?.name ?: history.firstOrNull()?.name ?: "员工日报", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        // The region falls back to the report's region and then to empty text when
                        // both are missing.
                        Text(person?.region ?: report?.region.orEmpty(), color = adminMuted, fontSize = 10.sp)
                    }
                    // The badge reflects only the selected date, not the rest of the week.
                    AdminBadge(if (report == null) "未提交" else "✓ 已提交", if (report == null) "warning" else "normal")
                }
            }
        }
        // Unlike the list screen, the marked days here come from this employee's own reports.
        item { AdminWeek(date, history.map { it.date }.toSet(), viewing = true, onSelect = onDate, onWeek = onDate) }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The date string is turned into a day start before formatting, with the weekday
                // in the device's locale rules as dayText applies them.
                Text(dayText(dayStart(date), "M月d日 EEEE"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                report?.let { Text("${reportTime(it.submittedAt)} 提交", color = adminMuted, fontSize = 10.sp) }
            }
        }
        if (report == null) {
            item { AdminEmpty("这一天还没有日报") }
        } else {
            item {
                AdminCard {
                    AdminSection("今日工作内容") {
                        Text(report.content, color = adminInk, fontSize = 14.sp, lineHeight = 27.sp)
                    }
                }
            }
            item {
                Surface(shape = RoundedCornerShape(14.dp), color = adminSoft) {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text("明日计划", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            // The plan is labelled with the day after the selected date, computed
                            // with shiftDay.
                            Text(dayText(dayStart(shiftDay(date, 1)), "M月d日"), color = adminMuted, fontSize = 10.sp)
                        }
                        // A blank plan shows a placeholder instead of an empty block.
                        Text(report.plan.ifBlank { "未填写" }, color = adminTeal, fontSize = 13.sp, lineHeight = 25.sp)
                    }
                }
            }
        }
    }
}

/*
 * Renders a Monday-to-Sunday work calendar card one week at a time, with week navigation, per-day
 * summary cells and an expandable panel listing the selected day's plans. Dates are held as
 * integer day offsets from the start of today in the Asia/Shanghai zone. dayAt turns an offset
 * into epoch milliseconds and dayLabel formats those millis, so every date label and callback date
 * comes from that pair. Day content comes from the built-in demo schedule in workPlans when demo
 * is true, from per-date task counts and from per-date report flags, both keyed by yyyy-MM-dd
 * strings. The week index and the selection live in saveable state and are reported through
 * onWeekChanged and onDateSelected; tapping a repair plan hands it to onRepair, while other plans
 * open a bottom sheet.
 */
package com.weltabex.oa.calendar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.management.dayStart
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.repair.RepairOrder
import com.weltabex.oa.repair.displayTasks
import com.weltabex.oa.repair.displayWorkStatus
import com.weltabex.oa.ui.theme.beonBlue
import com.weltabex.oa.ui.theme.beonOrange
import com.weltabex.oa.ui.theme.beonTeal
import com.weltabex.oa.ui.theme.beonTealSoft
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * week is an index relative to the week containing today, with 0 for the current week.
 * selectedOffset is a day offset from today, or null when no day is expanded. When reportDates is
 * non-null, each cell shows a submitted or empty marker instead of a count. showPlans controls
 * whether the plan panel and the legend can appear.
 */
@Composable
fun WorkWeekCard(
    showPlans: Boolean = true,
    orders: List<RepairOrder> = emptyList(),
    visits: List<PunchVisit> = emptyList(),
    onRepair: (String, String, String) -> Unit = { _, _, _ -> },
    demo: Boolean = true,
    reportDates: Set<String>? = null,
    taskCounts: Map<String, Int>? = null,
    calendarDate: String? = null,
    highlightSelected: Boolean = true,
    onDayClicked: ((String) -> Unit)? = null,
    selectedDayContent: (@Composable (String) -> Unit)? = null,
    onDateSelected: (String) -> Unit = {},
    onWeekChanged: (String, String) -> Unit = { _, _ -> },
    enabled: Boolean = true,
) {
    // Start of the current day in the Asia/Shanghai zone, in epoch millis. It is remembered
    // without keys, so it is computed once and every offset in this composable is measured from
    // it.
    val today = remember {
        Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    // Day offset from today back to this week's Monday
    val firstDayOffset = remember {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (value + 5) % 7 gives the days since
        // Monday. On a Wednesday (4) this is 2 and the offset is -2; on a Sunday (1) it is 6, so
        // Monday is six days back.
        calendar.timeInMillis = today
        -(((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7))
    }
    // Converts the optional calendarDate into a day offset by integer division of the millisecond
    // gap by one day. A null date, or a dayStart call that throws, yields 0, meaning today.
    val requestedOffset = remember(calendarDate) {
        calendarDate?.let { date ->
            runCatching { ((dayStart(date) - today) / 86_400_000L).toInt() }.getOrDefault(0)
        } ?: 0
    }
    val weekStartAnchor = firstDayOffset
    // floorDiv rounds toward negative infinity so that dates before this week's Monday fall in an
    // earlier week. With Monday at -2 and a requested offset of -3, floorDiv(-1, 7) gives week -1,
    // where plain division would give 0. The saved value is seeded from calendarDate only when it
    // is first created.
    var week by rememberSaveable { mutableStateOf(
        Math.floorDiv(requestedOffset - weekStartAnchor, 7)
    ) }
    // Starts at the requested day, so the plan panel can be open on first display; null closes the
    // panel.
    var selectedOffset by rememberSaveable { mutableStateOf<Int?>(requestedOffset) }
    // Plan shown in the bottom sheet; it is non-null only while the sheet is open.
    var planDetail by remember { mutableStateOf<WorkPlan?>(null) }
    // Returning to week 0 selects today (offset 0). Any other week selects its Monday: for
    // example, week 1 with Monday at -2 selects offset 5.
    fun changeWeek(nextWeek: Int) { week = nextWeek; selectedOffset = if (nextWeek == 0) 0 else weekStartAnchor + nextWeek * 7 }
    // Offset of the displayed week's Monday. days holds the seven offsets from Monday to Sunday.
    val weekStart = weekStartAnchor + week * 7
    val days = (weekStart..weekStart + 6).toList()
    // Keyed on weekStart, so the host hears the visible range on first composition and after every
    // week change, as Monday and Sunday in yyyy-MM-dd.
    LaunchedEffect(weekStart) {
        onWeekChanged(dayAt(today, weekStart).dayLabel("yyyy-MM-dd"), dayAt(today, weekStart + 6).dayLabel("yyyy-MM-dd"))
    }
    // Reports the date each time the selection moves to a day. Clearing the selection to null
    // sends nothing, so the host keeps the last date it was given.
    LaunchedEffect(selectedOffset) {
        selectedOffset?.let { dayOffset -> onDateSelected(dayAt(today, dayOffset).dayLabel("yyyy-MM-dd")) }
    }
    // animateContentSize smooths the card's height change when the plan panel opens or closes.
    Card(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("工作周历", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                TextButton(onClick = { changeWeek(0) }, enabled = enabled,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                    Icon(Icons.Default.Today, "回到本周", Modifier.size(17.dp))
                    Text("今天", Modifier.padding(start = 3.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                IconButton(onClick = { changeWeek(week - 1) }, Modifier.size(36.dp), enabled = enabled) { Icon(Icons.Default.ChevronLeft, "上一周") }
                IconButton(onClick = { changeWeek(week + 1) }, Modifier.size(36.dp), enabled = enabled) { Icon(Icons.Default.ChevronRight, "下一周") }
            }
            // Header range gives the full date with year for Monday and only the month and day for
            // Sunday.
            Text("${dayAt(today, weekStart).dayLabel("yyyy年M月d日")} — ${dayAt(today, weekStart + 6).dayLabel("M月d日")}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                days.forEachIndexed { i, day ->
                    val plans = if (demo) workPlans(day) else emptyList()
                    val dayLabel = dayAt(today, day).dayLabel("yyyy-MM-dd")
                    // Any non-null reportDates, even an empty set, switches the cells to report
                    // mode.
                    val reportOnly = reportDates != null
                    val taskCount = taskCounts?.get(dayLabel) ?: 0
                    // Cell count adds the demo plans to the host's task count for that date; for
                    // today in demo mode with no tasks this is 4.
                    val scheduledCount = plans.size + taskCount
                    val submitted = reportOnly && reportDates?.contains(dayLabel) == true
                    val selected = highlightSelected && selectedOffset == day
                    // Text colour matches the background chosen below: white on the teal selected
                    // cell, muted when nothing is scheduled, teal otherwise.
                    val content = if (selected) Color.White else if (scheduledCount == 0) MaterialTheme.colorScheme.onSurfaceVariant else beonTeal
                    // onDayClicked receives the tapped date whether the tap selected the day or
                    // cleared it.
                    Card(
                        onClick = {
                            // Clicking the selected day again collapses it while plans are shown
                            selectedOffset = if (selectedOffset == day && showPlans) null else day
                            onDayClicked?.invoke(dayAt(today, day).dayLabel("yyyy-MM-dd"))
                        },
                        Modifier.weight(1f).semantics {
                            // The spoken description joins the date with either the report state
                            // or the scheduled count, mirroring what the cell shows.
                            contentDescription = "${dayAt(today, day).dayLabel("M月d日")}" +
                                if (reportOnly) "，${if (submitted) "已提交日报" else "暂无日报"}"
                                else "，${scheduledCount}项安排"
                        },
                        enabled = enabled,
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = if (selected) beonTeal else if (scheduledCount == 0) Color.Transparent else beonTealSoft),
                    ) {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 9.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // i is 0 for Monday because days starts at weekStart, so the label
                            // list runs from Monday first.
                            Text(listOf("一", "二", "三", "四", "五", "六", "日")[i], color = content, fontSize = 11.sp)
                            Text(dayAt(today, day).dayLabel("d"), color = content, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            // In report mode a check marks a submitted report; the 14dp spacer
                            // keeps unsubmitted cells the same height.
                            if (reportOnly) {
                                if (submitted) Icon(Icons.Default.Check, "已提交日报", Modifier.size(14.dp), tint = content)
                                else Spacer(Modifier.height(14.dp))
                            } else Text(if (scheduledCount == 0) "—" else "${scheduledCount}项", color = content, fontSize = 10.sp)
                            // The fixed 4dp row keeps cells without dots the same height. The dots
                            // mark maintenance plans, host tasks and repair plans, in that order.
                            Row(Modifier.height(4.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                                if (plans.any { it.kind == "维保" }) Box(Modifier.size(4.dp).background(beonBlue, CircleShape))
                                if (taskCount > 0) Box(Modifier.size(4.dp).background(beonTeal, CircleShape))
                                if (plans.any { it.kind == "维修" }) Box(Modifier.size(4.dp).background(beonOrange, CircleShape))
                            }
                            // A blank string on other days keeps this line's height, so all cells
                            // stay aligned.
                            Text(if (day == 0) "今天" else " ", color = content, fontSize = 10.sp)
                        }
                    }
                }
            }
            AnimatedVisibility(showPlans && selectedOffset != null,
                enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                // Content still recomposes during the exit animation after selectedOffset becomes
                // null, and the fallback to today keeps it renderable.
                val dayOffset = selectedOffset ?: 0
                val plans = if (demo) workPlans(dayOffset) else emptyList()
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${dayAt(today, dayOffset).dayLabel("M月d日 EEEE")} · 工作安排", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                            if (plans.isNotEmpty()) {
                                // Maintenance is totalled by elevators and repairs by plan count.
                                // For today's demo data this gives 3 elevators and 3 repair plans;
                                // offset 1 gives 7 and 1.
                                val elevators = plans.filter { it.kind == "维保" }.sumOf { it.elevators.size }
                                val repairs = plans.count { it.kind == "维修" }
                                Text("维保 ${elevators} 台 · 维修安排 ${repairs} 项", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // Closing clears the selection, which hides the panel without calling
                        // onDateSelected.
                        IconButton(onClick = { selectedOffset = null }) { Icon(Icons.Default.Close, "收起") }
                    }
                    // Host content for the selected date is placed above the plan list.
                    selectedDayContent?.invoke(dayAt(today, dayOffset).dayLabel("yyyy-MM-dd"))
                    // The empty-state text appears only when the day has neither demo plans nor
                    // host tasks.
                    if (plans.isEmpty() && (taskCounts?.get(dayAt(today, dayOffset).dayLabel("yyyy-MM-dd")) ?: 0) == 0) {
                        Text(if (demo) "暂无已安排工作" else "当天暂无工作安排", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(if (demo) "空白日期不代表休假，仍以经理最新排期为准。" else "请以经理安排为准。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // A repair plan whose number matches an order id gets its status and next
                    // action replaced with values derived from that order and the visits.
                    // Unmatched repair plans and maintenance plans are shown as defined. Two plans
                    // sharing a number resolve to the same order.
                    plans.forEach { plan ->
                        val repair = if (plan.kind == "维修") orders.firstOrNull { it.id == plan.number } else null
                        val displayPlan = repair?.let { order -> plan.copy(
                                status = displayWorkStatus(order, visits),
                                nextAction = displayTasks(order, visits).joinToString("；") { task -> "${task.owner}：${task.action}" },
                            ) } ?: plan
                        // The click handler uses the original plan, not displayPlan. Repair plans
                        // go to onRepair with the plan number, a label built from date, time and
                        // summary, and the time; any other kind opens the bottom sheet.
                        WorkPlanRow(displayPlan) {
                            if (plan.kind == "维修") onRepair(plan.number, "${dayAt(today, dayOffset).dayLabel("M月d日")} ${plan.time} · ${plan.summary}", plan.time)
                            else planDetail = plan
                        }
                    }
                }
            }
            // The legend's task entry is shown only when taskCounts is supplied, the same
            // condition under which a teal dot can appear.
            if (showPlans) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                Text("● 维保", color = beonBlue, fontSize = 11.sp)
                                Text("● 维修", color = beonOrange, fontSize = 11.sp)
                                if (taskCounts != null) Text("● 待办", color = beonTeal, fontSize = 11.sp)
                            }
                Text(if (demo) "演示排期 · 点击日期查看具体安排" else "点击日期查看当天安排",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Composed after the card whenever planDetail is set; the dismiss callback clears it, which
    // removes the sheet.
    planDetail?.let { plan ->
        WorkPlanSheet(plan) { planDetail = null }
    }
}

/**
 * Clickable summary of one plan, with the time in a fixed 52dp column beside the details.
 * Maintenance shows the elevator count where repairs show their status. The status 待配件 is drawn
 * orange and every other value teal.
 */
@Composable
private fun WorkPlanRow(plan: WorkPlan, onClick: () -> Unit) {
    Card(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Text(plan.time, Modifier.width(52.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(plan.kind, color = if (plan.kind == "维保") beonBlue else beonOrange, style = MaterialTheme.typography.labelMedium)
                    Text(if (plan.kind == "维保") "共 ${plan.elevators.size} 台" else plan.status,
                        color = if (plan.status == "待配件") beonOrange else beonTeal, style = MaterialTheme.typography.labelSmall)
                }
                Text(plan.project, fontWeight = FontWeight.Bold)
                Text("梯号：${plan.elevators.joinToString("、")}", style = MaterialTheme.typography.bodyMedium)
                Text(plan.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                if (plan.kind == "维修") Text("下一步：${plan.nextAction}", color = beonTeal, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Default.ChevronRight, "查看安排详情", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Modal sheet with the details of one plan. The wording of the source label depends on whether the
 * kind is maintenance. The order number, current status and next action appear only for repair
 * plans. Both the system dismiss and the close button call onDismiss, and the caller removes the
 * sheet in response.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkPlanSheet(plan: WorkPlan, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("${plan.kind}安排", style = MaterialTheme.typography.titleLarge)
            Text(plan.project, style = MaterialTheme.typography.titleMedium)
            Text("计划时间：${plan.time} · 负责师傅：张伟")
            Text("${if (plan.kind == "维保") "安排人" else "发起 / 安排人"}：${plan.source}")
            HorizontalDivider()
            Text("具体电梯：${plan.elevators.joinToString("、")}")
            Text(plan.summary)
            if (plan.kind == "维修") {
                Text("关联工单：${plan.number}")
                Text("当前节点：${plan.status}")
                Text("下一步：${plan.nextAction}")
            }
            Text("演示安排，尚未接入后台排期。", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            TextButton(onDismiss, Modifier.align(Alignment.End)) { Text("关闭") }
        }
    }
}

/**
 * Fixed demo schedule keyed by day offset from today. Only offsets 0, 1 and 3 have plans; every
 * other offset, including all negative ones, is empty. Maintenance entries pass source by name and
 * leave the remaining WorkPlan parameters to their defaults.
 */
private fun workPlans(day: Int): List<WorkPlan> = when (day) {
    0 -> listOf(
        WorkPlan("09:00", "维保", "协信中心", listOf("1-1", "1-2", "2-1"), "月度例行维保", "待入场",
            source = "李经理 · 固定维保计划"),
        WorkPlan("10:30", "维修", "观音桥项目", listOf("2-1"), "物业报修：外呼按钮无响应", "待确认",
            "联系物业并确认故障现象", "观音桥物业 · 王主管", "WX-DEMO-014"),
        WorkPlan("14:00", "维修", "协信中心", listOf("3-1"), "经理安排：配件到场后的复修", "待配件",
            "配件到场后入场复修并上传结果", "李经理", "WX-DEMO-006"),
        WorkPlan("16:00", "维修", "观音桥项目", listOf("2-1"), "个人复修计划：二次确认运行情况", "待复修",
            "确认运行后补充复修结果", "张伟 · 个人跟进", "WX-DEMO-014"),
    )
    1 -> listOf(
        WorkPlan("09:00", "维保", "协信中心", listOf("2-2", "3-1", "3-货梯"), "月度例行维保", "已安排",
            source = "李经理 · 固定维保计划"),
        WorkPlan("14:00", "维保", "滨江华府", listOf("1-1", "1-2", "2-1", "2-2"), "临时支援：补做本周维保", "已安排",
            source = "李经理 · 临时维保安排"),
        WorkPlan("时间待定", "维修", "协信中心", listOf("3-货梯"), "维保发现：门机异响，待进一步处理", "待确认",
            "查看关联维保记录并确认处理安排", "维保发现故障", "WX-DEMO-018"),
    )
    3 -> listOf(WorkPlan("09:30", "维保", "观音桥项目", listOf("1-1", "1-2", "2-1", "2-2"),
        "月度例行维保", "已安排", source = "李经理 · 固定维保计划"))
    else -> emptyList()
}
/**
 * Adds offset days to anchor with a Calendar in the fixed zone. Adding to DAY_OF_YEAR carries into
 * month and year, so an offset past 31 December lands in the next year.
 */
private fun dayAt(anchor: Long, offset: Int): Long =
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply {
        timeInMillis = anchor; add(Calendar.DAY_OF_YEAR, offset)
    }.timeInMillis
/**
 * Builds a new SimpleDateFormat with the Chinese locale and the Asia/Shanghai zone on each call.
 * EEEE therefore yields Chinese weekday names, and the labels agree with dayAt's day boundaries.
 */
private fun Long.dayLabel(pattern: String) = SimpleDateFormat(pattern, Locale.CHINA).apply {
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}.format(this)

/*
 * Shows a week of daily reports for the signed-in user, reloads them from the server whenever the
 * visible week or a retry counter changes, and lets a worker write and submit today's report. The
 * week card reports its range through onWeekChanged, which sets start and end and restarts the
 * load effect. The loaded list is only rendered when readyRange matches the current week. Drafts
 * are stored in SharedPreferences per user and per date and are written on every edit. Submitting
 * passes the mutable state holders to submitDailyReport so it can update the list, the busy flag
 * and the error after it suspends.
 */
package com.weltabex.oa.reports

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthFailure
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.calendar.WorkWeekCard
import com.weltabex.oa.ui.theme.BeonTeal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Maps the server's snake_case keys onto DailyReport. getString throws JSONException if a key is
 * absent, and inside the load effect that becomes an error message instead of a partial list.
 */
fun reportFromJson(json: JSONObject) = DailyReport(
    date = json.getString("date"), name = json.getString("employee_name"), content = json.getString("content"), plan = json.getString("next_plan"), submittedAt = json.getString("submitted_at"),
)

/**
 * Formats the current day as zero-padded yyyy-MM-dd in the Asia/Shanghai zone. Fixed-width strings
 * like this compare in the same order as the days they name, which the future-day check below
 * relies on.
 */
private fun reportToday(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())

@Composable
fun DailyReportScreen(modifier: Modifier, session: AuthSession) {
    val api = remember { AuthApi() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // One preferences file per user id, so drafts from different accounts on the same device never
    // mix. Keys have the form "<date>.content" and "<date>.plan".
    val prefs = context.getSharedPreferences("daily_report_drafts_${session.user.id}", Context.MODE_PRIVATE)
    var selectedDate by rememberSaveable { mutableStateOf(reportToday()) }
    var start by rememberSaveable { mutableStateOf("") }
    var end by rememberSaveable { mutableStateOf("") }
    // This starts as the device's guess and is overwritten by the server's "today" after each
    // successful load, so the editor follows the server's notion of the current day.
    var today by remember { mutableStateOf(reportToday()) }
    // The raw state objects are kept alongside their delegates because submitDailyReport needs
    // holders it can write to from a coroutine.
    val reportsState = remember { mutableStateOf(emptyList<DailyReport>()) }
    var reports by reportsState
    var loading by remember { mutableStateOf(true) }
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    var error by remember { mutableStateOf<String?>(null) }
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    var retry by remember { mutableIntStateOf(0) }
    // Holds "start/end" of the last successful load. It stays empty while a load is running or has
    // failed.
    var readyRange by remember { mutableStateOf("") }
    val isWorker = session.user.role == AppRole.WORKER

    // Changing start, end or retry cancels the running load and starts a new one. Incrementing
    // retry reloads the same week.
    LaunchedEffect(start, end, retry) {
        // Start is blank until the week card first reports its range, so nothing is fetched before
        // then.
        if (start.isBlank()) return@LaunchedEffect
        loading = true
        error = null
        // Clearing the list and readyRange first keeps the previous week's reports from showing
        // under the new week while the load is running.
        reports = emptyList()
        readyRange = ""
        try {
            val payload = api.reports(session, start, end)
            today = payload.getString("today")
            val array = payload.getJSONArray("reports")
            reports = List(array.length()) { reportFromJson(array.getJSONObject(it)) }
            readyRange = "$start/$end"
        } catch (exception: CancellationException) {
            // Rethrown so a cancelled load, for example after a week switch, ends quietly instead
            // of showing an error.
            throw exception
        } catch (exception: Exception) {
            // A 401 AuthFailure gets a message asking the user to log in again. Any other failure
            // shows its own message, or a generic retry message if it has none.
            error = (exception as? AuthFailure)?.takeIf { it.status == 401 }?.let { "登录已失效，请退出后重新登录。" } ?: exception.message ?: "日报读取失败，请重试。"
        } finally {
            loading = false
        }
    }

    // imePadding keeps the text fields above the on-screen keyboard.
    LazyColumn(modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            WorkWeekCard(
                showPlans = false,
                demo = false,
                reportDates = reports.map { it.date }.toSet(),
                onDateSelected = { selectedDate = it; saveError = null },
                onWeekChanged = { a, b -> start = a; end = b },
                enabled = !submitting,
            )
        }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(if (isWorker) "$selectedDate 日报" else "$selectedDate 员工日报", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Disabled while loading or submitting, so a reload cannot clear the list while a
                // submit is in progress.
                TextButton({ retry++ }, enabled = !loading && !submitting, content = ComposableSingletonsDailyReportScreenKt.refreshLabel)
            }
        }
        // Results are only shown once the loaded range matches the currently visible week.
        if (!loading && (error != null || readyRange == "$start/$end")) {
            if (error != null) {
                item { Text(error!!, color = MaterialTheme.colorScheme.error); TextButton({ retry++ }, content = ComposableSingletonsDailyReportScreenKt.reloadLabel) }
            } else {
                // A non-worker can see several reports for one day, one card for each employee. A
                // worker normally sees at most their own.
                val dayReports = reports.filter { it.date == selectedDate }
                if (dayReports.isNotEmpty()) {
                    dayReports.forEach { report -> item { SubmittedReport(report, !isWorker) } }
                } else if (isWorker && selectedDate == today) {
                    item {
                        // key together with rememberSaveable(selectedDate) gives each date fresh
                        // field state, seeded from that date's saved draft.
                        key(selectedDate) {
                            val contentState = rememberSaveable(selectedDate) { mutableStateOf(prefs.getString("$selectedDate.content", "") ?: "") }
                            var content by contentState
                            val planState = rememberSaveable(selectedDate) { mutableStateOf(prefs.getString("$selectedDate.plan", "") ?: "") }
                            var plan by planState
                            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                // An edit that would make the text longer than 3000 characters is
                                // dropped entirely, pastes included, so the field keeps its
                                // previous value. Each accepted change is persisted with apply(),
                                // which writes asynchronously.
                                OutlinedTextField(content, { if (it.length <= 3000) { content = it; prefs.edit().putString("$selectedDate.content", it).apply() } }, Modifier.fillMaxWidth(), enabled = !submitting, label = ComposableSingletonsDailyReportScreenKt.contentLabel, placeholder = ComposableSingletonsDailyReportScreenKt.contentPlaceholder, minLines = 5)
                                OutlinedTextField(plan, { if (it.length <= 3000) { plan = it; prefs.edit().putString("$selectedDate.plan", it).apply() } }, Modifier.fillMaxWidth(), enabled = !submitting, label = ComposableSingletonsDailyReportScreenKt.planLabel, minLines = 3)
                                Text("可使用手机键盘的语音输入。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                                // The date is captured before launching, so changing the selection
                                // mid-submit still submits and clears the original day. Drafts are
                                // removed only after success and kept on failure. The report shown
                                // is the one the server saved.
                                Button({ val date = selectedDate; scope.launch { submitDailyReport(api, session, date, prefs, submittingState, saveErrorState, contentState, planState, reportsState) } }, Modifier.fillMaxWidth(), enabled = content.isNotBlank() && !submitting) { Text(if (submitting) "正在提交…" else "提交日报") }
                            }
                        }
                    }
                } else {
                    // Plain string comparison on yyyy-MM-dd values: a later day is greater, so
                    // this tells future days apart from past days that have no report.
                    item { Text(if (selectedDate > today) "这一天还未到，可在今天的日报里填写明日计划。" else "当日暂无已提交日报。", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        } else {
            item { Text("正在读取日报...", Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center) }
        }
    }
}

/**
 * Read-only card for one submitted report. The author's name is shown only when showName is true,
 * which is the case for non-worker viewers.
 */
@Composable
private fun SubmittedReport(report: DailyReport, showName: Boolean) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CheckCircle, contentDescription = "已提交", tint = BeonTeal); Text(if (showName) "${report.name} · 已提交" else "日报已提交", color = BeonTeal, fontWeight = FontWeight.Bold)
            }
            Text("今日工作内容", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge); Text(report.content, style = MaterialTheme.typography.bodyLarge)
            HorizontalDivider()
            // A blank plan shows a "not filled in" placeholder. The plan can be empty because
            // submitting only requires content.
            Text("明日计划", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge); Text(report.plan.ifBlank { "未填写" }, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

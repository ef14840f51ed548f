package com.weltabex.oa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchHistoryScreen
import com.weltabex.oa.punch.PunchKind
import com.weltabex.oa.punch.PunchScreen
import com.weltabex.oa.punch.PunchStore
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.punch.VisitApi
import com.weltabex.oa.punch.mergeServerVisits
import com.weltabex.oa.punch.punchProjects
import com.weltabex.oa.punch.punchTime
import com.weltabex.oa.repair.RepairOrder
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The worker's 首页: today's attendance, the punch, the history and the resync of a punch the
 * server has not taken yet. A punch is kept as pending before it is sent and cleared once the
 * server accepts it; one the server cannot be reached for stays pending and shows as local.
 */
@Composable
internal fun WorkerHome(session: AuthSession, bootstrap: BootstrapData?, ticket: RepairOrder? = null, onTicketDone: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val data = remember(bootstrap) { bootstrap ?: BootstrapData(punchProjects, emptyList(), emptyList()) }
    val store = remember { PunchStore(context) }
    val api = remember(data) { VisitApi(session, data) }
    // The stored visits with the pending punch laid over them, shown as not yet synced.
    fun local(): List<PunchVisit> {
        val pending = store.pending()?.second ?: return store.load()
        return (store.load().filter { it.id != pending.id } + pending.copy(synced = false)).sortedWith(PunchVisitEntryComparator())
    }
    var visits by remember { mutableStateOf(local()) }
    var pending by remember { mutableStateOf(store.pending() != null) }
    // A repair order's 入场处理 opens the punch form at once.
    var screen by remember { mutableStateOf(if (ticket != null) "punch" else "") }
    // The open visit as the form was opened, so the form keeps its kind while its own punch lands.
    var formVisit by remember { mutableStateOf(if (ticket != null) visits.lastOrNull { it.exit == null } else null) }
    var revision by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("") }
    fun refresh() {
        visits = local()
        pending = store.pending() != null
    }
    LaunchedEffect(revision) {
        try {
            val remote = api.list()
            store.preserveLegacy()
            store.save(mergeServerVisits(store.load(), remote))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Offline: the local records stand until the next read.
        }
        refresh()
    }

    // An exit whose entry the server never took goes with its entry in one import.
    suspend fun deliver(kind: PunchKind, visit: PunchVisit) {
        try {
            if (kind == PunchKind.EXIT && !visit.synced) api.importCompleted(visit) else api.submit(visit, kind)
        } catch (unreachable: IOException) {
            throw unreachable
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (rejected: Exception) {
            store.preserveRejectedPending()
            refresh()
            throw rejected
        }
        store.save((store.load().filter { it.id != visit.id } + visit.copy(synced = true)).sortedWith(PunchVisitEntryComparator()))
        store.clearPending()
        refresh()
    }

    suspend fun submit(kind: PunchKind, visit: PunchVisit): String {
        // An older pending punch goes first, so the new one never replaces it.
        store.pending()?.let { (oldKind, old) -> if (old.id != visit.id) deliver(oldKind, old) }
        store.savePending(kind, visit)
        refresh()
        try {
            deliver(kind, visit)
        } catch (_: IOException) {
            // Stays pending; 重新同步打卡记录 sends it once the server is back.
        }
        return ""
    }

    val open = visits.lastOrNull { it.exit == null }
    val today = punchTime(System.currentTimeMillis(), "yyyy-MM-dd")
    val leftToday = visits.lastOrNull { visit -> visit.exit?.let { punchTime(it.time, "yyyy-MM-dd") } == today }
    val attendance = when {
        open != null -> AttendanceState.ENTERED
        leftToday != null -> AttendanceState.LEFT
        else -> AttendanceState.NONE
    }
    when (screen) {
        "punch" -> PunchScreen(session, data, formVisit, ::submit, ticket) { screen = ""; onTicketDone() }
        "history" -> PunchHistoryScreen(session, data, visits) { screen = "" }
        else -> LazyColumn(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                when (attendance) {
                    AttendanceState.ENTERED -> Text("${open!!.project.name} · ${PunchKind.ENTRY.label} ${punchTime(open.entry.time, "HH:mm")}")
                    AttendanceState.LEFT -> Text("${leftToday!!.project.name} · ${PunchKind.EXIT.label} ${punchTime(leftToday.exit!!.time, "HH:mm")}")
                    AttendanceState.NONE -> Unit
                }
                Button(onClick = { formVisit = open; screen = "punch" }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (attendance == AttendanceState.ENTERED) PunchKind.EXIT.label else PunchKind.ENTRY.label)
                }
            }
            item {
                Row {
                    TextButton(onClick = { revision += 1; screen = "history" }, content = viewPunchesLabel)
                    if (pending) {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    message = try {
                                        store.pending()?.let { (kind, visit) -> deliver(kind, visit) }
                                        ""
                                    } catch (cancelled: CancellationException) {
                                        throw cancelled
                                    } catch (failure: Exception) {
                                        failure.message ?: "同步失败，请重试"
                                    }
                                    revision += 1
                                }
                            },
                            content = resyncPunchesLabel,
                        )
                    }
                }
            }
            if (message.isNotEmpty()) item { Text(message, color = MaterialTheme.colorScheme.error) }
            if (data.projects.isEmpty()) item(content = noProjectsItem)
            item(content = punchSyncHintItem)
            item(content = workWeekCardItem)
        }
    }
}

/*
 * Drives the worker's repair-sheet tab, which shows one of three views: the new-sheet form, a
 * single sheet's detail, or the filterable list. RepairSheetsScreen chooses among them from the
 * creating flag and the selected id. The selected id is seeded from the navigation store. A shared
 * detail holder is filled first with the list's copy by openSheetAction and then replaced by
 * RepairSheetDetail with the server's answer. The small action builders return closures, so cards
 * and video rows can be wired without their own state. Video playback resolves an address and
 * shows RepairVideoPlayer over the detail, and links open, copy or share through Android intents
 * and the clipboard.
 */
package com.weltabex.oa.repair

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.weltabex.oa.auth.AppEmployee
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.punchTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The sheet open in the detail: the list's copy at once, then the server's. */
typealias RepairDetailState = RepairSheet?

/** Outcome codes of a sheet and their labels ("故障" + label on the card). */
val outcomes = mapOf("resolved" to "已解决", "observe" to "待观察", "unresolved" to "未解决")

/**
 * Formats epoch milliseconds through punchTime with the full date down to minutes, for the
 * detail's report, arrival and signing times.
 */
internal fun formatTimestamp(time: Long): String = punchTime(time, "yyyy-MM-dd HH:mm")

/** Opens a sheet from the list and keeps it, so the app reopens it after a restart. */
internal fun openSheetAction(
    sheet: RepairSheet,
    navigation: AppNavigationStore,
    selected: MutableState<String?>,
    detail: MutableState<RepairDetailState>,
): () -> Unit = {
    navigation.setSheet(sheet.id)
    detail.value = sheet
    selected.value = sheet.id
}

/** Plays one of the sheet's videos (id to duration): its storage address from the 302. */
internal fun playSheetVideoAction(
    scope: CoroutineScope,
    session: AuthSession,
    pair: Pair<*, *>,
    playback: MutableState<String?>,
    error: MutableState<String?>,
): () -> Unit = {
    scope.launch {
        try {
            // Clears any earlier message first, so a retried play does not keep showing the old
            // error while the new request runs.
            error.value = null
            // The pair's first element is the video id, and toString turns whatever type it holds
            // into id text. Once playback is set, RepairSheetDetail shows the player.
            playback.value = RepairVideoApi(session).playback(pair.first.toString())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the detail ends the coroutine quietly
            // instead of showing up as a playback error.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes the shared error text, and an exception without a message
            // falls back to the fixed prompt.
            error.value = e.message ?: "视频读取失败，请刷新重试"
        }
    }
}

/** Picking an engineer clears the usages (they come from that engineer's holdings) and stamps the times. */
internal fun employeeChipAction(
    employee: AppEmployee,
    engineerId: MutableState<String?>,
    usagesText: MutableState<String>,
    usagePart: MutableState<String>,
    arrived: androidx.compose.runtime.MutableLongState,
    reported: androidx.compose.runtime.MutableLongState,
): () -> Unit = {
    engineerId.value = employee.id
    usagesText.value = ""
    usagePart.value = ""
    arrived.longValue = System.currentTimeMillis()
    reported.longValue = arrived.longValue
}

@Composable
internal fun employeeChipLabel(employee: AppEmployee) = Text(employee.name)

/** The worker's 维修单 tab: the list, one sheet, or the new-sheet form. */
@Composable
fun RepairSheetsScreen(modifier: Modifier, session: AuthSession, data: BootstrapData, navigation: AppNavigationStore, onLegacy: () -> Unit) {
    // The client is rebuilt only when the token or the bootstrap data change, so recompositions
    // reuse it and a new login gets a fresh one.
    val api = remember(session.token, data) { SheetApi(session, data) }
    // rememberSaveable keeps the selected id across configuration changes and recreation, and its
    // first value comes from the navigation store, so a sheet left open is shown again.
    val selected = rememberSaveable { mutableStateOf(navigation.sheet()) }
    // This uses plain remember, so after recreation the detail starts empty and shows nothing
    // until the server's copy arrives.
    val detail = remember { mutableStateOf<RepairDetailState>(null) }
    val creating = rememberSaveable { mutableStateOf(false) }
    // The form fills the whole tab, and the return below skips the detail and the list, including
    // their effects.
    if (creating.value) {
        // The save callback comes from create, which gets the api and the same navigation, detail,
        // selected and creating holders, and it is remembered per api.
        NewRepairSheet(
            data, session.user, emptyList(), { creating.value = false },
            remember(api) { create(api, navigation, detail, selected, creating) },
            remember(session) { RepairVideoApi(session) }, remember(session) { InventoryApi(session) },
        )
        return
    }
    val id = selected.value
    // While a sheet is open, the list's remembered state below leaves composition. On return the
    // query and filter start over and the list is fetched again.
    if (id != null) {
        // The evidence photos are read through the repair orders' photo route.
        CompositionLocalProvider(LocalRepairApi provides remember(session.token, data) { RepairApi(session, data) }) {
            // Closing clears the stored sheet as well as the local detail and selection, so a
            // restart lands on the list rather than the closed sheet.
            RepairSheetDetail(modifier, session, api, id, detail) { navigation.setSheet(null); detail.value = null; selected.value = null }
        }
        return
    }
    val sheets = remember { mutableStateOf(emptyList<RepairSheet>()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf(SheetFilter.ALL) }
    // Back from the property's page (signing happens there), the list is read again.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on the lifecycle, so a new owner gets a new observer, and its disposal
    // is handed to RepairSheetsObserverDisposable with the same lifecycle and observer.
    DisposableEffect(lifecycle) {
        // Each ON_RESUME bumps the counter, which restarts the load below. Adding an observer to
        // an already resumed lifecycle also delivers ON_RESUME, so the first read on entry can be
        // cancelled and started again.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) reload.intValue++ }
        lifecycle.addObserver(observer)
        RepairSheetsObserverDisposable(lifecycle, observer)
    }
    // Restarted whenever reload changes. A restart cancels the read in flight, and its
    // CancellationException is rethrown, not shown.
    LaunchedEffect(reload.intValue) {
        loading.value = true; error.value = null
        try {
            // On failure the previous list stays, so a failed refresh still shows the old sheets
            // under the error.
            sheets.value = api.list()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "维修单读取失败"
        } finally {
            loading.value = false
        }
    }
    // The query is trimmed, so input made only of spaces counts as no query.
    val words = query.value.trim()
    // With SIGNED a sheet passes only when signedAt is set, and with any other non-ALL entry only
    // when it is null. For the query 12, a sheet passes when its project, elevator, engineer or
    // number contains 12, matched case-sensitively.
    val shown = sheets.value.filter { s ->
        (filter.value == SheetFilter.ALL || (filter.value == SheetFilter.SIGNED) == (s.signedAt != null)) &&
            (words.isEmpty() || listOf(s.project, s.elevator, s.engineer, s.number).any { words in it })
    }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { titleText() }
                // Bumping the counter restarts the load effect, just as a resume does.
                TextButton({ reload.intValue++ }, content = refreshText)
                TextButton(onLegacy, content = legacyOrderText)
                IconButton({ creating.value = true }, content = addIcon)
            }
        }
        item {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), placeholder = searchPlaceholderText, singleLine = true)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is made for each SheetFilter entry, and the selected one is the chip
                // whose entry equals the current filter.
                SheetFilter.entries.forEach { f -> FilterChip(filter.value == f, { filter.value = f }, { Text(f.label) }) }
            }
        }
        if (loading.value) item(content = listProgressItem)
        error.value?.let { message ->
            item {
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton({ reload.intValue++ }, content = rereadText)
            }
        }
        // Rows are keyed by sheet id so they keep their identity as the filter changes, and each
        // card gets its own openSheetAction closure.
        items(shown, key = { it.id }) { sheet -> RepairSheetCard(sheet, openSheetAction(sheet, navigation, selected, detail)) }
        // Shown only when sheets were loaded but the query or filter hides them all; it resets
        // both. An empty server list shows no button.
        if (!loading.value && shown.isEmpty() && sheets.value.isNotEmpty()) item { TextButton({ query.value = ""; filter.value = SheetFilter.ALL }, content = viewAllText) }
    }
}

/** One sheet: what was done, its photos and videos, the property's confirmation link and, once signed, its PDF. */
@Composable
private fun RepairSheetDetail(modifier: Modifier, session: AuthSession, api: SheetApi, id: String, detail: MutableState<RepairDetailState>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val reload = remember { mutableIntStateOf(0) }
    val playback = remember { mutableStateOf<String?>(null) }
    // System back goes through the same onBack as the header button, so both clear the stored
    // sheet.
    BackHandler(onBack = onBack)
    // Rerun when the id or the reload counter changes. Until the answer arrives, the list's copy
    // in detail stays visible.
    LaunchedEffect(id, reload.intValue) {
        loading.value = true; error.value = null
        try {
            // A failed read leaves whatever copy is in detail, so the old data stays under the
            // error message.
            detail.value = api.detail(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "维修单读取失败"
        } finally {
            loading.value = false
        }
    }
    // Emitted ahead of the list whenever a playback address is set, and the player's close
    // callback clears it.
    playback.value?.let { url -> RepairVideoPlayer(Uri.parse(url)) { playback.value = null } }
    val sheet = detail.value
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                IconButton(onBack, content = backIcon)
                Column(Modifier.weight(1f)) { titleText() }
                TextButton({ reload.intValue++ }, content = refreshTextButton)
            }
        }
        if (loading.value) item(content = reloadProgressItem)
        error.value?.let { message ->
            item {
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton({ reload.intValue++ }, content = rereadText)
            }
        }
        if (sheet != null) {
            item {
                Text("${sheet.number} · ${sheet.project}", style = MaterialTheme.typography.titleMedium)
                // The names from the elevators pairs are joined, and when there are none the
                // single elevator field is shown instead.
                Text("电梯：${sheet.elevators.joinToString("、") { it.second }.ifEmpty { sheet.elevator }}")
                Text("维修人员：${sheet.engineer}")
                Text("报修 ${formatTimestamp(sheet.reportedAt)} · 到场 ${formatTimestamp(sheet.arrivedAt)}")
                Text("故障原因：${sheet.cause}")
                Text("处理结果：${sheet.result}")
                Text("配件：${sheet.parts}")
                // An outcome code missing from the outcomes map is shown as the raw code.
                Text("故障${outcomes[sheet.outcome] ?: sheet.outcome}")
                Text(sheet.signedAt?.let { "物业已签字 ${formatTimestamp(it)}" } ?: "待物业签字")
            }
            item(content = fieldRecordHeader)
            // Entry photos come first, then exit photos, so for four photos and two exit photos
            // the indexes 4 and 5 are the exit ones.
            val evidence = sheet.photos + sheet.exitPhotos
            items(evidence.size) { index -> with(RepairSheetEvidenceItem(evidence)) { invoke(index) } }
            // Each video row gets the shared error holder, so a failed play shows in this screen's
            // error item.
            items(sheet.videos.size) { index -> SheetPairItem(sheet.videos, scope, session, playback, error)(this, index) }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Opening the link goes through open, so when no app can show it the message
                    // appears in the error item.
                    OutlinedButton({ open(context, sheet.shareUrl, error) }, content = viewConfirmText)
                    OutlinedButton({
                        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("维修单", sheet.shareUrl))
                    }, content = copyLinkText)
                    OutlinedButton({
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sheet.shareUrl)
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work whatever kind of Context
                        // LocalContext provides.
                        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }, content = shareLinkContent)
                    // The PDF exists once the property has signed; the share link serves it.
                    if (sheet.signedAt != null) OutlinedButton({ open(context, "${sheet.shareUrl}&pdf=1", error) }, content = pdfButtonContent)
                }
            }
        }
    }
}

/**
 * Opens a link in whatever app handles ACTION_VIEW for its Uri. When no app does, the message is
 * set instead of the exception escaping.
 */
private fun open(context: Context, url: String, error: MutableState<String?>) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: android.content.ActivityNotFoundException) {
        // The message includes the url, so the user can still see which link failed.
        error.value = "没有可打开链接的应用：$url"
    }
}

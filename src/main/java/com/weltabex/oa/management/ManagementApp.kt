/*
 * Builds the Compose admin screen for the management role, with its top bar, bottom tabs, message
 * center and overlays. ManagementContent owns all screen state (tab, date, selections, notices,
 * read ids, overlays) and hands each value with its setter down to ManagementBody. Its effects
 * reload the week and the notices whenever the revision counter is bumped, which happens on a
 * push, on resume, every 30 seconds in the foreground, on retry and on explicit refresh. Read
 * state is kept in ManagementReadStore, and markNotices writes the merged set to the store before
 * it updates the state. The rest of the file is a notice list builder, tab and overlay helpers,
 * and small functions that read or write MutableState objects.
 */
package com.weltabex.oa.management

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltabex.oa.R
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.push.WorkPush
import com.weltabex.oa.repair.RepairVideoPlayer
import com.weltabex.oa.todos.TodoNavIcon
import com.weltabex.oa.todos.TodoScreen
import com.weltabex.oa.todos.TodoSource
import com.weltabex.oa.todos.TodoState
import com.weltabex.oa.todos.rememberTodoState
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root of the admin UI. When no source is injected it builds a ManagementApi from the session and
 * bootstrap data. All state lives here and flows down as value and setter pairs.
 */
@Composable
internal fun ManagementContent(session: AuthSession, data: BootstrapData, onLogout: () -> Unit, onChangePassword: suspend (String, String) -> Unit, onUploadAvatar: suspend (ByteArray) -> AppUser, source: ManagementSource?, todoSource: TodoSource?) {
    // Remembered per token and data, so a new token yields a new ManagementApi; since api is a key
    // of both load effects, those loads then restart.
    val api = source ?: remember(session.token, data) { ManagementApi(session, data) }
    val todoState = if (source != null && todoSource == null) null else rememberTodoState(session, data, todoSource)
    val context = LocalContext.current; val userId = session.user.id
    // One navigation store per user id; the starting tab comes from whatever setTab last saved for
    // that user.
    val navigation = remember(userId) { AppNavigationStore(context, userId) }
    var tab by rememberSaveable { mutableStateOf(navigation.tab()) }
    // The date is kept as LocalDate.toString() text, for example "2024-03-07", so it survives
    // recreation through rememberSaveable.
    var date by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // loadedStart records which monday(date) value the current week belongs to, so a week loaded
    // for another start is hidden at shownWeek instead of shown as the new one.
    var week by remember { mutableStateOf<ManagementWeek?>(null) }; var loadedStart by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }; var failure by remember { mutableStateOf<String?>(null) }
    // revision is the single reload trigger; every effect that refetches is keyed on it.
    var revision by remember { mutableIntStateOf(0) }; var foreground by remember { mutableStateOf(true) }
    var messages by rememberSaveable { mutableStateOf(false) }
    var notices by remember { mutableStateOf(emptyList<ManagementNotice>()) }
    // knownNoticeIds stays null until the first successful notice load, which is how that first
    // load avoids counting anything as new.
    var noticeFailure by remember { mutableStateOf<String?>(null) }; var knownNoticeIds by remember { mutableStateOf<Set<String>?>(null) }
    val snackbarHost = remember { SnackbarHostState() }
    val readStore = remember(userId) { ManagementReadStore(context, userId) }
    // Seeded from the store once per composition; later changes go through openNotice or the
    // setter passed to ManagementBody.
    var readIds by remember { mutableStateOf(readStore.readIds()) }
    var visitId by rememberSaveable { mutableStateOf<String?>(null) }; var personId by rememberSaveable { mutableStateOf<String?>(null) }
    var todoOpenId by rememberSaveable { mutableStateOf<String?>(null) }
    var sheetId by rememberSaveable { mutableStateOf<String?>(null) }
    var sheetMonthId by rememberSaveable { mutableStateOf<String?>(null) }
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    // The upload, video and alert overlays use plain remember, so they are dropped when the
    // activity is recreated.
    var pendingUpload by remember { mutableStateOf<String?>(null) }
    var playingVideo by remember { mutableStateOf<Uri?>(null) }
    var alertText by remember { mutableStateOf<String?>(null) }
    // monday is recomputed from date on every composition and keys the week load, so picking a
    // date in another week starts a new load.
    val stateHolder = rememberSaveableStateHolder(); val scope = rememberCoroutineScope(); val lifecycle = LocalLifecycleOwner.current.lifecycle;     val monday = monday(date)
    // WorkPush.opened carries a notice to open and is reset to null after use; incoming changes
    // whenever a push arrives.
    val openedPush by WorkPush.opened.collectAsState(); val incomingPush by WorkPush.incoming.collectAsState()

    // Marks the notice as read and moves the screen to the place it points at.
    fun openNotice(notice: ManagementNotice) {
        // readIds is updated in memory before markRead persists it, and the message center is
        // closed so the destination is visible.
        readIds = readIds + notice.id; readStore.markRead(notice.id); noticeFailure = null; messages = false
        // Each lambda sets one piece of state; navigation.openNotice decides which of them the
        // notice needs.
        navigation.openNotice(notice, { date = it }, { tab = it }, { visitId = it }, { personId = it }, { sheetId = it }, { todoOpenId = it })
    }

    // Keyed on the value, so each new nonzero push value bumps revision once, while the starting 0
    // triggers nothing.
    LaunchedEffect(incomingPush) { if (incomingPush != 0L) revision += 1 }
    DisposableEffect(lifecycle) {
        // ON_RESUME bumps revision and sets foreground true; every other event, including ON_START
        // and ON_PAUSE, sets foreground false and so stops the timer below.
        val observer = LifecycleEventObserver { _, event -> val resumed = event == Lifecycle.Event.ON_RESUME; if (resumed) revision += 1; foreground = resumed }
        // The observer is removed when the effect leaves composition or the lifecycle owner
        // changes, so no stale observer keeps bumping revision.
        lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) }
    }
    // Reloads every 30 seconds while the screen is in the foreground.
    LaunchedEffect(foreground) { if (!foreground) return@LaunchedEffect; while (true) { delay(30_000); revision += 1 } }
    // Any change of monday, revision or api cancels a load in flight and starts a fresh one.
    LaunchedEffect(monday, revision, api) {
        // The spinner shows only when switching to a week not yet loaded, so a same-week refresh
        // keeps the old data on screen; failure is cleared on every attempt.
        if (loadedStart != monday) loading = true; failure = null
        // CancellationException is rethrown so a restarted load is not shown as an error; on
        // failure week and loadedStart keep their old values, and loading always ends in finally.
        try { week = api.week(monday); loadedStart = monday } catch (e: CancellationException) { throw e } catch (e: Exception) { failure = e.message ?: "记录读取失败，请重试" } finally { loading = false }
    }
    // Notices reload on revision and api only, so changing the date does not refetch them.
    LaunchedEffect(revision, api) {
        try {
            val snapshot = api.notices(); val known = knownNoticeIds
            // Only notices not seen in the previous load and not yet read count as new.
            val unread = known?.let { snapshot.count { notice -> notice.id !in it && notice.id !in readIds } } ?: 0
            // The known set is replaced with the whole snapshot, so a notice that drops out and
            // comes back later counts as new again.
            knownNoticeIds = snapshot.map { it.id }.toSet(); notices = snapshot; noticeFailure = null
            // The snackbar is launched in the screen scope so this effect is not held open while
            // it shows; tapping its action opens the message center.
            if (unread > 0) scope.launch { if (snackbarHost.showSnackbar("新增 $unread 条工作记录", actionLabel = "查看") == SnackbarResult.ActionPerformed) messages = true }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { noticeFailure = e.message ?: "消息读取失败" }
    }
    // After opening the notice the value is reset to null, so recomposition does not open it
    // twice, and revision is bumped so the data it points at is fresh.
    LaunchedEffect(openedPush) { openedPush?.let { notice ->
        openNotice(notice); revision += 1; WorkPush.opened.value = null } }
    // unreadCount counts every loaded notice that is not in readIds, unlike the snackbar count,
    // which counts only notices new since the last load.
    val shownWeek = week.takeIf { loadedStart == monday }; val unreadCount = notices.count { it.id !in readIds }
    val tabs = listOf(Icons.Default.Place, Icons.Default.Description, Icons.Default.Build, Icons.Default.Checklist, Icons.Default.AccountCircle)
    Scaffold(
        topBar = { ManagementHeader(rememberView(messages) { messages = it }, session, unreadCount) },
        bottomBar = {
            BottomNav(tab, messages, tabs, { next ->
                sheetMonthId = null; detailId = null; visitId = null; personId = null; sheetId = null; messages = false
                // Switching tabs first clears every selection and closes messages, then saves the
                // tab so the next start opens on it.
                tab = next; navigation.setTab(next)
            }, todoState)
        },
        snackbarHost = { SnackbarHost(snackbarHost) }, containerColor = adminBg
    ) {
        // Arguments are positional and paired as value then setter, so their order must match
        // ManagementBody's parameter list.
        ManagementBody(
            it,
            data,
            session,
            tab,
            { tab = it },
            date,
            { date = it },
            shownWeek,
            loading,
            failure,
            { failure = null; revision += 1 },
            notices,
            readIds,
            { readIds = it },
            noticeFailure,
            { openNotice(it) },
            messages,
            { messages = it },
            visitId,
            { visitId = it },
            personId,
            { personId = it },
            sheetId,
            { sheetId = it },
            sheetMonthId,
            { sheetMonthId = it },
            detailId,
            { detailId = it },
            todoOpenId,
            { todoOpenId = it },
            todoState,
            api,
            scope,
            { revision += 1 },
            { pendingUpload = it },
            { playingVideo = it },
            { alertText = it },
            readStore,
            navigation,
            stateHolder,
            onLogout,
            onChangePassword,
            onUploadAvatar,
        )
    }
    // A full-width dialog; the panel gets a MutableState built from pendingUpload and its setter,
    // so clearing it there closes the dialog.
    pendingUpload?.let { id -> Dialog(
        onDismissRequest = { pendingUpload = null },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) { ManagementSurface(api, id, rememberView(pendingUpload) { pendingUpload = it }) } }
    // The player closes itself by clearing playingVideo through its callback.
    playingVideo?.let { uri -> RepairVideoPlayer(uri) { playingVideo = null } }
    // Either an outside tap or the confirm button clears alertText, which removes the dialog.
    alertText?.let { text -> AlertDialog(
        onDismissRequest = { alertText = null },
        confirmButton = { TextButton(onClick = { alertText = null }) { Text("确定") } },
        text = { Text(text) }
    ) }
}

// Draws the admin header: the logo, the title with the signed-in user, and a
// notification button whose badge shows the unread count and which toggles
// the given boolean state.
@Composable
private fun ManagementHeader(
    state: MutableState<Boolean>,
    session: AuthSession,
    unreadCount: Int,
) {
    // A fixed 61 dp bar placed below the status bar.
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(61.dp)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.beon_logo_mark),
            contentDescription = "BEON OA",
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)),
            colorFilter = ColorFilter.tint(adminTeal)
        )
        Column(Modifier.weight(1f)) {
            Text("BEON OA", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Text("${session.user.displayName} · 管理员", color = adminMuted, fontSize = 10.sp)
        }
        // Flips the state it was given, which in ManagementContent is the messages flag, so a
        // second tap closes the message center.
        IconButton(
            onClick = { state.value = !state.value },
            Modifier.width(56.dp).testTag("admin-notifications")
        ) {
            BadgedBox(badge = {
                if (unreadCount > 0) {
                    Badge(containerColor = adminTeal) {
                        // The badge caps at two digits: 150 unread shows "99+", and 99 shows "99".
                        Text(if (unreadCount > 99) "99+" else unreadCount.toString(), fontSize = 9.sp)
                    }
                }
            }, modifier = Modifier.padding(end = 8.dp), content = ComposableSingletonsManagementApp.notificationsIcon)
        }
    }
}

/**
 * Draws five tabs with fixed keys and labels; icons is read by position, so it needs at least five
 * entries in the same order.
 */
@Composable
private fun BottomNav(
    selectedTab: String,
    hideSelection: Boolean,
    icons: List<ImageVector>,
    onClick: (String) -> Unit,
    todos: TodoState?,
) {
    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 0.dp,
    ) {
        // These keys are the values stored in tab and in AppNavigationStore, and
        // ManagementTabContent matches on them.
        val tabs = listOf("HOME" to "打卡", "REPORT" to "日报", "TICKETS" to "维修", "TODOS" to "待办", "ACCOUNT" to "账户")
        tabs.forEachIndexed { i, (tab, label) ->
            NavigationBarItem(
                // No tab is highlighted while hideSelection is set.
                selected = selectedTab == tab && !hideSelection,
                onClick = { onClick(tab) },
                modifier = Modifier.testTag("admin-navigation-$tab"),
                icon = {
                    if (tab == "TODOS") TodoNavIcon(todos?.pending ?: 0)
                    else Icon(icons[i], label)
                },
                label = { Text(label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = adminTeal,
                    selectedTextColor = adminTeal,
                    indicatorColor = adminSoft,
                ),
            )
        }
    }
}

/**
 * Sets the flag to false through setActive.
 */
fun clearActive(state: MutableState<Boolean>) {
    setActive(state, false)
}

/**
 * Sets the flag to false through setShown.
 */
fun hideDialog(state: MutableState<Boolean>) {
    setShown(state, false)
}

// Header with "mark all read", the error row, the empty hint and one row per notice.
internal fun LazyListScope.noticeList(
    store: ManagementReadStore,
    noticeState: MutableState<List<ManagementNotice>>,
    readIds: MutableState<Set<String>>,
    errorText: MutableState<String?>,
    retryCount: MutableIntState,
    itemState4: MutableState<Boolean>,
    itemState5: MutableState<Boolean>,
    itemState6: MutableState<*>,
    itemState7: MutableState<*>,
    itemState8: MutableState<*>,
    itemState9: MutableState<*>,
    itemState10: MutableState<*>,
    navStore: AppNavigationStore
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("消息中心", modifier = Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Keyed only on store, but the lambda captures the MutableState objects and reads them
            // on click, so it still marks the current list.
            val onClick = remember(store) {
                { markNotices(store, readIds, errorText, notices(noticeState).map(ManagementNotice::id).toSet()) }
            }
            TextButton(onClick = onClick) { Text("全部已读") }
        }
    }
    val s = errorOf(errorText)
    if (s != null) item {
        // Retry adds one to retryCount, the counter that drives reloading.
        val onRetry = remember {
            { writeCounter(retryCount, readCounter(retryCount) + 1) }
        }
        AdminFailure(s, onRetry)
    }
    // The empty hint shows only when there are no notices and no error, so a failed first load
    // shows the error row alone.
    if (notices(noticeState).isEmpty() && errorOf(errorText) == null) item { AdminEmpty("暂无消息") }
    val list = notices(noticeState)
    // Rows are keyed by notice id, so ids must be unique, as LazyColumn requires distinct keys.
    items(
        list,
        key = { it.id }
    ) { item ->
        val read = item.id in readIds.value
        Surface(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // A tap sets both flags to true and then marks only this notice as read.
                    setShown(itemState4, true)
                    setActive(itemState5, true)
                    markNotices(store, readIds, errorText, setOf(item.id))
                },
            tonalElevation = if (read) 0.dp else 3.dp,
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                if (!read) Badge(containerColor = Color(0xFF1677FF)) { Text("未读") }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.title, fontWeight = if (read) FontWeight.Normal else FontWeight.Bold)
                    Text(
                        item.sender.ifBlank { "系统" } + " · " + item.sentAt.ifBlank { item.type },
                        color = Color.Gray,
                        fontSize = 13.sp
                    )
                }
            }
        }
        HorizontalDivider()
    }
}


@Composable
fun managementTodo(todoState: TodoState?, session: AuthSession, todoOpenId: MutableState<String?>) {
    if (todoState != null) {
        val onClear = remember(todoOpenId) { { setSelectedText(todoOpenId, null) } }
        TodoScreen(Modifier, session, todoState, selectedText(todoOpenId), onClear)
    } else AdminEmpty("暂无待办")
}

// The second tab (index 1) turns the flag on.
fun selectTab(state: MutableState<Boolean>, index: Int) {
    // Any index other than 1 turns the flag off.
    setActiveTab(state, index == 1)
}

fun updateSearch(state: MutableState<String>, value: String) {
    // Stores the text through setSearchText.
    setSearchText(state, value)
}

// Bumping the counter triggers a reload.
fun refresh(state: MutableIntState) {
    // Each call adds exactly one, so two quick calls raise the counter by two.
    writeCounter(state, readCounter(state) + 1)
}

fun updateFilter(state: MutableState<String>, value: String) {
    // Stores the text through setFilterText.
    setFilterText(state, value)
}

fun showActive(state: MutableState<Boolean>) {
    // Sets the flag to true through setActive.
    setActive(state, true)
}

/**
 * Builds the coroutine body for playVideo; a blank or whitespace-only id does nothing, so neither
 * the selection nor the message changes.
 */
private fun playVideoBlock(source: ManagementSource, id: String, selectedSheet: MutableState<String?>, videoUrl: MutableState<String?>): suspend CoroutineScope.() -> Unit = {
    if (id.isNotBlank()) {
        // Cleared before the video is looked up, so the selection is already empty while that
        // call runs, and the video's address then lands in videoUrl.
        selectedSheet.value = null
        // If source.video throws, the selection stays cleared and videoUrl keeps its earlier
        // value.
        videoUrl.value = source.video(id)
    }
}

internal fun clearSheetSelection(selectedSheet: MutableState<String?>) {
    selectedSheet.value = null
}

internal fun selectSheet(selectedSheet: MutableState<String?>, id: String) {
    selectedSheet.value = id
}

internal fun showMessage(message: MutableState<String?>, text: String) {
    message.value = text
}

private fun clearMessage(message: MutableState<String?>) {
    message.value = null
}

internal fun playVideo(scope: CoroutineScope, source: ManagementSource, selectedSheet: MutableState<String?>, videoUrl: MutableState<String?>, id: String) {
    // Returns at once; the selection and video address change later, inside the launched
    // coroutine.
    scope.launch(block = playVideoBlock(source, id, selectedSheet, videoUrl))
}

/** Bumping the counter makes the current tab reload its data. */
private fun bumpRefresh(refreshCount: MutableIntState) {
    // intValue++ reads and writes the snapshot state, so any observer of the counter sees the new
    // value.
    refreshCount.intValue++
}

internal fun clearAttendanceSelection(selectedAttendance: MutableState<String?>) {
    selectedAttendance.value = null
}

internal fun clearReportSelection(selectedReport: MutableState<String?>) {
    selectedReport.value = null
}

internal fun updateQuery(query: MutableState<String>, text: String) {
    query.value = text
}

/** Shows the pane of the selected tab; unknown tabs show nothing. */
@Composable
internal fun ManagementTabContent(
    week: ManagementWeek,
    date: MutableState<String>,
    selectedAttendance: MutableState<String?>,
    selectedReport: MutableState<String?>,
    selectedSheet: MutableState<String?>,
    showInventory: MutableState<Boolean>,
    tab: MutableState<String>,
    refreshCount: MutableIntState,
    error: MutableState<String?>,
) {
    // All three panes share one date and one refresh counter, so a date picked in one tab
    // carries over to the next.
    when (tab.value) {
        "HOME" -> ManagementAttendance(
            week,
            date.value,
            { date.value = it },
            { refreshCount.intValue++ },
            error.value,
            { selectedAttendance.value = it },
        )
        "REPORT" -> ManagementReports(
            week,
            date.value,
            { date.value = it },
            { refreshCount.intValue++ },
            error.value,
            { selectedReport.value = it },
        )
        "TICKETS" -> ManagementSheets(
            week,
            date.value,
            { date.value = it },
            { refreshCount.intValue++ },
            error.value,
            { selectedSheet.value = it },
            { showInventory.value = true },
        )
    }
}

@Composable
private fun ManagementSurface(source: ManagementSource, key: String, state: MutableState<String?>) {
    // A dark full-screen backdrop behind the photo panel for the given key.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF14252B)) {
        ManagementPhotoPanel(source, key, state)
    }
}

fun setActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun setShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun setActiveTab(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun setSearchText(state: MutableState<String>, value: String) { state.value = value }

fun setFilterText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Reading value here records the read in whichever composition calls this, so it recomposes when
 * the list changes.
 */
internal fun notices(state: MutableState<List<ManagementNotice>>): List<ManagementNotice> = state.value

internal fun errorOf(state: MutableState<String?>): String? = state.value

internal fun readCounter(state: MutableIntState): Int = state.intValue

/**
 * Writing intValue notifies every effect keyed on the counter.
 */
internal fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }

internal fun selectedText(state: MutableState<String?>): String? = state.value

/**
 * A null value clears the selection.
 */
internal fun setSelectedText(state: MutableState<String?>, value: String?) { state.value = value }

// Stores the read ids merged with ids; the state changes only once the store has them.
internal fun markNotices(store: ManagementReadStore, readIds: MutableState<Set<String>>, error: MutableState<String?>, ids: Set<String>) {
    try {
        // The stored set is the union, so marking an id twice changes nothing.
        val marked = readIds.value + ids
        // The store gets the full merged set, not just the new ids.
        store.mark(marked)
        // State changes only after the store call returns, so a failed write leaves the on-screen
        // read marks unchanged.
        readIds.value = marked
    } catch (e: Exception) {
        // A failure without a message sets the error to null, so no error row appears.
        error.value = e.message
    }
}

// Marks the notice read, closes the message center and moves to the place the notice points at.
internal fun openNotice(
    navigation: AppNavigationStore, readStore: ManagementReadStore, readIds: MutableState<Set<String>>,
    noticeFailure: MutableState<String?>, date: MutableState<String>, messages: MutableState<Boolean>,
    visitId: MutableState<String?>, personId: MutableState<String?>, sheetId: MutableState<String?>,
    tab: MutableState<String>, todoOpenId: MutableState<String?>, notice: ManagementNotice,
) {
    // A store failure goes to noticeFailure and leaves readIds as it was, but the center still
    // closes and navigation still runs.
    markNotices(readStore, readIds, noticeFailure, setOf(notice.id))
    messages.value = false
    // Uses the same setter pairs as the local openNotice in ManagementContent, here written
    // through MutableState objects.
    navigation.openNotice(notice, { date.value = it }, { tab.value = it }, { visitId.value = it }, { personId.value = it }, { sheetId.value = it }, { todoOpenId.value = it })
}

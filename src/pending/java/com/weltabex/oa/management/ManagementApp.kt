package com.weltabex.oa.management

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.push.WorkPush
import com.weltabex.oa.repair.RepairVideoPlayer
import com.weltabex.oa.todos.TodoSource
import com.weltabex.oa.todos.rememberTodoState
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun ManagementContent(session: AuthSession, data: BootstrapData, onLogout: () -> Unit, onChangePassword: suspend (String, String) -> Unit, onUploadAvatar: suspend (ByteArray) -> AppUser, source: ManagementSource?, todoSource: TodoSource?) {
    // A supplied source takes precedence; otherwise the client is rebuilt when the token or
    // bootstrap data change.
    val api = source ?: remember(session.token, data) { ManagementApi(session, data) }
    val todoState = if (source != null && todoSource == null) null else rememberTodoState(session, data, todoSource)
    val context = LocalContext.current; val userId = session.user.id
    val navigation = remember(userId) { AppNavigationStore(context, userId) }
    var tab by rememberSaveable { mutableStateOf(navigation.bottomTab()) }
    // The date is kept as its ISO text so it survives saved state; the week key is derived from it
    // by monday().
    var date by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // An empty loadedStart means no week has loaded yet.
    var week by remember { mutableStateOf<ManagementWeek?>(null) }; var loadedStart by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }; var failure by remember { mutableStateOf<String?>(null) }
    var revision by remember { mutableIntStateOf(0) }; var foreground by remember { mutableStateOf(true) }
    var messages by rememberSaveable { mutableStateOf(false) }
    var notices by remember { mutableStateOf(emptyList<ManagementNotice>()) }
    var noticeFailure by remember { mutableStateOf<String?>(null) }; var knownNoticeIds by remember { mutableStateOf<Set<String>?>(null) }
    val snackbarHost = remember { SnackbarHostState() }
    val readStore = remember(userId) { ManagementReadStore(context, userId) }
    var readIds by remember { mutableStateOf(readStore.readIds()) }
    var visitId by rememberSaveable { mutableStateOf<String?>(null) }; var personId by rememberSaveable { mutableStateOf<String?>(null) }
    var todoOpenId by rememberSaveable { mutableStateOf<String?>(null) }
    var sheetId by rememberSaveable { mutableStateOf<String?>(null) }
    var sheetMonthId by rememberSaveable { mutableStateOf<String?>(null) }
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingUpload by remember { mutableStateOf<String?>(null) }
    var playingVideo by remember { mutableStateOf<Uri?>(null) }
    var alertText by remember { mutableStateOf<String?>(null) }
    val stateHolder = rememberSaveableStateHolder(); val scope = rememberCoroutineScope(); val lifecycle = LocalLifecycleOwner.current.lifecycle;     val monday = date.monday()
    val openedPush by WorkPush.opened.collectAsState(); val incomingPush by WorkPush.incoming.collectAsState()

    // Marks the notice as read and moves the screen to the place it points at.
    fun openNotice(notice: ManagementNotice) {
        // The read mark is kept in memory for this screen and also stored per user, so it survives
        // a restart.
        readIds = readIds + notice.id; readStore.markRead(notice.id); noticeFailure = null; messages = false
        navigation.openNotice(notice, { date = it }, { tab = it }, { visitId = it }, { personId = it }, { sheetId = it }, { todoOpenId = it })
    }

    // Zero means no push has arrived yet; any other change of the value forces a reload of the
    // week and the notices.
    LaunchedEffect(incomingPush) { if (incomingPush != 0L) revision += 1 }
    DisposableEffect(lifecycle) {
        // Only ON_RESUME counts as foreground; every other event sets it false, which cancels the
        // polling loop below until the next resume.
        val observer = LifecycleEventObserver { _, event -> val resumed = event == Lifecycle.Event.ON_RESUME; if (resumed) revision += 1; foreground = resumed }
        lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) }
    }
    // Reloads every 30 seconds while the screen is in the foreground.
    LaunchedEffect(foreground) { if (!foreground) return@LaunchedEffect; while (true) { delay(30_000); revision += 1 } }
    LaunchedEffect(monday, revision, api) {
        // A spinner only shows when a different week is requested; refreshes of the loaded week
        // keep the old data on screen while they run.
        if (loadedStart != monday) loading = true; failure = null
        // Cancellation is rethrown so that changing the week or revision mid-load is not reported
        // as a failure; finally still clears the spinner.
        try { week = api.week(monday); loadedStart = monday } catch (e: CancellationException) { throw e } catch (e: Exception) { failure = e.message ?: "记录读取失败，请重试" } finally { loading = false }
    }
    LaunchedEffect(revision, api) {
        try {
            val snapshot = api.notices(); val known = knownNoticeIds
            // Only notices not seen in the previous load and not yet read count as new.
            val unread = known?.let { snapshot.count { notice -> notice.id !in it && notice.id !in readIds } } ?: 0
            knownNoticeIds = snapshot.map { it.id }.toSet(); notices = snapshot; noticeFailure = null
            // The snackbar runs in its own coroutine, so this effect finishes without waiting for
            // the user to dismiss it.
            if (unread > 0) scope.launch { if (snackbarHost.showSnackbar("$unread", actionLabel = "查看") == SnackbarResult.ActionPerformed) messages = true }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { noticeFailure = e.message ?: "消息读取失败" }
    }
    LaunchedEffect(openedPush) { openedPush?.let { notice ->
        openNotice(notice); revision += 1; WorkPush.opened.value = null } }
    // A week loaded for another Monday is hidden until the current Monday's load finishes, so the
    // body never shows stale days under a new date.
    val shownWeek = week.takeIf { loadedStart == monday }; val unreadCount = notices.count { it.id !in readIds }
    val tabs = listOf(Icons.Default.Place, Icons.Default.Description, Icons.Default.Build, Icons.Default.Checklist, Icons.Default.AccountCircle)
    Scaffold(
        topBar = { ManagementTopBar(session.user, unreadCount) { messages = true } },
        bottomBar = {
            ManagementBottomBar(tab, tabs, todoState) { next ->
                sheetMonthId = null; detailId = null; visitId = null; personId = null; sheetId = null; messages = false
                tab = next; navigation.saveBottomTab(next)
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost) }, containerColor = AdminBg
    ) {
        ManagementBody(
            it,
            data,
            session,
            tab,
            date,
            { date = it },
            shownWeek,
            loading,
            failure,
            { failure = null; revision += 1 },
            notices,
            readIds,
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
    pendingUpload?.let { id -> Dialog(
        onDismissRequest = { pendingUpload = null },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) { ManagementDialogContent(api, id) { pendingUpload = null } } }
    playingVideo?.let { uri -> RepairVideoPlayer(uri) { playingVideo = null } }
    alertText?.let { text -> AlertDialog(
        onDismissRequest = { alertText = null },
        confirmButton = { TextButton(onClick = { alertText = null }) { Text("确定") } },
        text = { Text(text) }
    ) }
}

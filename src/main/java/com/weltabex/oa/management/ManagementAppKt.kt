package com.weltabex.oa.management

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.repair.RepairAttachment
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltabex.oa.auth.AccountScreen
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.repair.InventoryApi
import com.weltabex.oa.repair.InventoryScreen
import com.weltabex.oa.repair.InventoryTabs
import com.weltabex.oa.repair.NewRepairSheet
import com.weltabex.oa.repair.RepairVideoApi
import com.weltabex.oa.repair.LiveRepairScreen
import com.weltabex.oa.repair.legacyOrderText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.weltabex.oa.todos.TodoSource
import com.weltabex.oa.todos.TodoState
import kotlinx.coroutines.CoroutineScope

// Sets up the management app's theme and hosts its main content.
@Composable
fun ManagementApp(
    session: AuthSession,
    data: BootstrapData,
    onLogout: () -> Unit,
    onChangePassword: suspend (String, String) -> Unit,
    onUploadAvatar: suspend (ByteArray) -> com.weltabex.oa.auth.AppUser,
    source: ManagementSource? = null,
    todoSource: TodoSource? = null,
) {
    // The same teal serves as primary, secondary and their container text colours, and surfaces
    // stay white over the admin background, so every Material 3 component below shares one
    // palette.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = adminTeal,
            onPrimary = Color.White,
            primaryContainer = adminSoft,
            onPrimaryContainer = adminTeal,
            secondary = adminTeal,
            secondaryContainer = adminSoft,
            onSecondaryContainer = adminTeal,
            background = adminBg,
            onBackground = adminInk,
            surface = Color.White,
            onSurface = adminInk,
            outline = adminLine,
        ),
    ) {
        ManagementContent(session, data, onLogout, onChangePassword, onUploadAvatar, source, todoSource)
    }
}

// ─── State ────────────────────────────────────────────────────────────────────

private data class ToastState(val message: String, val error: Boolean = false)

/**
 * Owns the management screen's navigation state for one signed-in user; the saveable values
 * survive configuration changes, while the week, notices, errors and targets start over.
 */
@Composable
internal fun ManagementContent(
    session: AuthSession,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    /**
     * Both stores are built once per context and scoped to the signed-in user's id, so tabs and
     * read marks are kept apart for each account on the device.
     */
    val navigationStore = remember(context) { AppNavigationStore(context, session.user.id) }
    val readStore = remember(context) { ManagementReadStore(context, session.user.id) }
    // A stored tab is only restored when it is still one of the known tabs.
    val tab = rememberSaveable {
        mutableStateOf(
            navigationStore.tab().takeIf { it in listOf("HOME", "REPORT", "TICKETS", "TODOS", "ACCOUNT") } ?: "HOME"
        )
    }
    /**
     * The date is saveable but the week is not, so after recreation the date is kept while the
     * week falls back to the empty placeholder until it is loaded again.
     */
    val date = rememberSaveable { mutableStateOf(businessToday()) }
    /**
     * Placeholder week for today with four empty lists, so the tab content has data before any
     * load finishes.
     */
    val week = remember { mutableStateOf(ManagementWeek(businessToday(), emptyList(), emptyList(), emptyList(), emptyList())) }
    val report = rememberSaveable { mutableStateOf("DAILY") }
    val sheetOpen = rememberSaveable { mutableStateOf(false) }
    val ticket = rememberSaveable { mutableStateOf("OPEN") }
    /**
     * Counts app starts; it is saveable, so the count keeps growing across configuration changes
     * instead of restarting at zero.
     */
    val startCount = rememberSaveable { mutableIntStateOf(0) }
    val appResumed = rememberSaveable { mutableStateOf(false) }
    val filterOpen = rememberSaveable { mutableStateOf(false) }
    val alerts = remember { mutableStateOf<List<ManagementNotice>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    /**
     * Read ids are loaded once, at the first composition; after that, only mark() changes them,
     * persisting first and updating memory second.
     */
    val markedIds = remember { mutableStateOf(readStore.readIds()) }
    val visitTarget = remember { mutableStateOf<String?>(null) }
    val reportTarget = remember { mutableStateOf<String?>(null) }
    val todoTarget = remember { mutableStateOf<String?>(null) }
    val sheetTarget = remember { mutableStateOf<String?>(null) }
    val menuOpen = rememberSaveable { mutableStateOf(false) }
    val pickerOpen = rememberSaveable { mutableStateOf(false) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val note = rememberSaveable { mutableStateOf("") }
    val snackbar = remember { SnackbarHostState() }

    /**
     * Switching tabs closes the menu, picker and filter and drops the visit, report and sheet
     * targets, so the new tab opens on its list and not on a stale detail.
     */
    fun changeTab(value: String) {
        menuOpen.value = false
        pickerOpen.value = false
        tab.value = value
        // The tab is saved in the navigation store, which the tab initialiser reads on the next
        // launch.
        navigationStore.setTab(value)
        filterOpen.value = false
        visitTarget.value = null
        reportTarget.value = null
        sheetTarget.value = null
    }

    /**
     * Keyed on the lifecycle, so a new lifecycle owner gets a fresh observer; onDispose removes
     * the old one so it is not left attached to a lifecycle that outlives this composition.
     */
    DisposableEffect(lifecycle) {
        fun resume() {
            appResumed.value = true
            startCount.intValue += 1
        }
        fun pause() {
            appResumed.value = false
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // A lifecycle that is already started replays ON_START to a newly added observer,
                // so the first composition counts as one start: the first launch gives startCount
                // 1, and returning from the background gives 2.
                Lifecycle.Event.ON_START -> resume()
                Lifecycle.Event.ON_STOP -> pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // Persists the given notice ids as read; a failure is shown as the error message.
    fun mark(ids: Set<String>) {
        // The union is persisted before it is stored in memory, so if readStore.mark throws,
        // markedIds keeps its old value and only the error text changes. For example, {a} plus {b}
        // gives {a,b}; marking an id that is already read leaves the set unchanged.
        try {
            val marked = markedIds.value + ids
            readStore.mark(marked)
            markedIds.value = marked
        } catch (e: Exception) {
            // The exception message may be null, in which case the error stays null and nothing is
            // shown.
            error.value = e.message
        }
    }

    /**
     * Opens a notice: marks it read, moves to the notice's date, clears the visit, report and
     * sheet targets, then selects the tab and target for the notice's type.
     */
    fun openNotice(notice: ManagementNotice) {
        mark(setOf(notice.id))
        date.value = notice.date
        filterOpen.value = false
        visitTarget.value = null
        reportTarget.value = null
        sheetTarget.value = null
        // An unrecognised type keeps the current tab, but the notice is still marked read and its
        // date applied.
        when (notice.type) {
            "visit" -> {
                tab.value = "HOME"
                visitTarget.value = notice.targetId
            }
            "report" -> {
                tab.value = "REPORT"
                reportTarget.value = notice.targetId
            }
            "todo" -> {
                tab.value = "TODOS"
                todoTarget.value = notice.targetId
            }
            "sheet" -> {
                tab.value = "TICKETS"
                sheetTarget.value = notice.targetId
            }
        }
        // Saves whichever tab the notice led to, including an unchanged one.
        navigationStore.setTab(tab.value)
    }

    @Composable
    fun managementSurface() {
        Surface(
            color = Color.White,
            content = {
                ManagementTabContent(week.value, date, visitTarget, reportTarget, sheetTarget, sheetOpen, tab, startCount, error)
            },
        )
    }

    @Composable
    fun snackbarHost() {
        SnackbarHost(snackbar)
    }

}

/**
 * Padded body of the management scaffold: picks the panel that matches the current
 * navigation state (new repair sheet, summary, account, todos, tickets, sheet detail,
 * visit detail, report detail or the saved tab content) and lays it out.
 */
@Composable
internal fun managementContentBody(data: BootstrapData, session: AuthSession, showNewRepair: MutableState<Boolean>, selectedTicket: MutableState<String?>, showSummary: MutableState<Boolean>, store: ManagementReadStore, dateKey: MutableState<String>, selectedVisitId: MutableState<String?>, selectedReport: MutableState<String?>, currentTab: MutableState<String>, todoOpenId: MutableState<String?>, navigation: AppNavigationStore, onLogout: () -> Unit, onChangePassword: suspend (String, String) -> Unit, onUploadAvatar: suspend (ByteArray) -> AppUser, holder: SaveableStateHolder, source: ManagementSource, scope: CoroutineScope, week: ManagementWeek?, refreshCount: MutableIntState, notices: MutableState<List<ManagementNotice>>, readIds: MutableState<Set<String>>, noticeFailure: MutableState<String?>, todoState: TodoState?, inventoryTab: MutableState<Boolean>, recordMessage: MutableState<String?>, loading: MutableState<Boolean>, photoPreview: MutableState<String?>, pendingAction: MutableState<String?>, videoUrl: MutableState<String?>, padding: PaddingValues): kotlin.Unit {
    // Applies the scaffold padding and consumes those insets, so panels inside do not pad for the
    // same system bars again.
    Box(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding), contentAlignment = Alignment.TopStart) {
        // Panels are chosen in priority order: the new repair sheet covers everything, then the
        // message center, then the tab panels.
        if (showNewRepair.value) {
            NewRepairSheet(
                data = data,
                currentUser = session.user,
                visits = emptyList<PunchVisit>(),
                onDismiss = remember(showNewRepair) {
                    { clearActive(showNewRepair) }
                },
                onSubmit = remember(session, data, showNewRepair, selectedTicket) {
                    { json: JSONObject, files: List<RepairAttachment> -> createSheet(session, data, json, files, showNewRepair, selectedTicket, refreshCount) }
                },
                videoApi = remember(session) {
                    // The video and inventory clients are created once per session.
                    RepairVideoApi(session)
                }, inventoryApi = remember(session) {
                InventoryApi(session)
            })
        } else if (showSummary.value) {
            // System back closes the message center instead of leaving the screen.
            BackHandler(onBack = remember(showSummary) {
                { hideDialog(showSummary) }
            })
            // The remember keys are state holders, not values; the list lambda reads .value when
            // it runs, so it sees current notices and read ids without being rebuilt.
            LazyColumn(
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = remember(
                    store, dateKey, showSummary, selectedVisitId, selectedReport, selectedTicket, currentTab, todoOpenId, navigation
                ) {
                    { listScope: LazyListScope ->
                        summaryItems(
                            store, notices, readIds, noticeFailure, refreshCount, dateKey, showSummary, selectedVisitId, selectedReport, selectedTicket, currentTab, todoOpenId, navigation, listScope
                        )
                    }
                }
            )
        } else {
            when {
                currentTab.value == "ACCOUNT" -> {
                    AccountScreen(Modifier, session, onLogout, onChangePassword, onUploadAvatar)
                }

                currentTab.value == "TODOS" -> {
                    holder.SaveableStateProvider("TODOS") {
                        managementTodo(todoState, session, todoOpenId)
                    }
                }

                // Only the list view of the tickets tab; once a ticket is selected, the
                // selectedTicket branch below shows its detail.
                currentTab.value == "TICKETS" && selectedTicket.value == null -> {
                    // 旧版工单: the repair orders (managing and dispatching), as the worker's sheets list opens them.
                    var legacy by rememberSaveable { mutableStateOf(false) }
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Index 1 is the inventory tab and 0 the sheets tab; selectTab turns the
                        // chosen index back into the inventoryTab flag.
                        InventoryTabs(
                            selectedIndex = if (inventoryTab.value) 1 else 0,
                            managerMode = true,
                            onSelect = remember(inventoryTab) {
                                { index: Int -> selectTab(inventoryTab, index) }
                            }
                        )
                        // The button to open the legacy orders appears only on the sheets tab, and
                        // only while the legacy view is closed.
                        if (!inventoryTab.value && !legacy) TextButton({ legacy = true }, content = legacyOrderText)
                        if (inventoryTab.value) {
                            InventoryScreen(modifier = Modifier.weight(1f), session = session, user = session.user)
                        } else if (legacy) {
                            // Back from the legacy view returns to the sheets list, not to the
                            // previous screen.
                            BackHandler { legacy = false }
                            LiveRepairScreen(Modifier.weight(1f), session, data, {})
                        } else if (week != null) {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                ManagementSheets(
                                    data = week,
                                    date = dateKey.value,
                                    onDate = remember(dateKey) {
                                        { value: String -> updateQuery(dateKey, value) }
                                    },
                                    onRefresh = remember {
                                        { refresh(refreshCount) }
                                    },
                                    error = recordMessage.value,
                                    onOpen = remember(selectedTicket) {
                                        { value: String -> selectSheet(selectedTicket, value) }
                                    },
                                    // Only managers may start a new repair from the sheets list
                                    onCreate = if (session.user.role == AppRole.MANAGER) {
                                        remember(showNewRepair) {
                                            { showActive(showNewRepair) }
                                        }
                                    } else {
                                        null
                                    }
                                )
                            }
                        } else if (loading.value) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        } else {
                            // The failure message falls back to a fixed text when no record
                            // message is set; retry raises the refresh counter, which triggers a
                            // reload.
                            AdminFailure(
                                message = recordMessage.value ?: "\u6682\u672a\u53d6\u5f97\u8bb0\u5f55",
                                onRetry = remember {
                                    { refresh(refreshCount) }
                                }
                            )
                        }
                    }
                }

                selectedTicket.value != null -> {
                    // The detail gets the current refresh count as a plain value, so each reload
                    // changes its input.
                    ManagementSheetDetail(
                        selectedTicket.value!!,
                        source,
                        remember(selectedTicket) {
                            { clearSheetSelection(selectedTicket) }
                        },
                        remember {
                            { value: String -> showMessage(photoPreview, value) }
                        },
                        remember(scope, source) {
                            { value: String -> playVideo(scope, source, pendingAction, videoUrl, value) }
                        },
                        refreshCount.intValue
                    )
                }

                // The spinner is used only when no week is loaded yet; with an older week present,
                // the panels below keep showing it while the reload runs.
                loading.value && week == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = adminTeal)
                    }
                }

                else -> {
                    if (week == null) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            AdminFailure(
                                message = recordMessage.value ?: "\u6682\u672a\u53d6\u5f97\u8bb0\u5f55",
                                onRetry = remember {
                                    { refresh(refreshCount) }
                                }
                            )
                        }
                    } else if (selectedVisitId.value != null) {
                        // Looks up the selected visit only among the loaded week's visits, so a
                        // visit from another date range is not found.
                        val visit = week.visits.firstOrNull {
                            it.visit.id == selectedVisitId.value
                        }

                        // A missing visit shows an empty state rather than clearing the selection
                        // on its own; back, from the system or the header, clears it.
                        if (visit != null) {
                            ManagementVisitDetail(
                                row = visit,
                                source = source,
                                onBack = remember(selectedVisitId) {
                                    { clearAttendanceSelection(selectedVisitId) }
                                },
                                onPhoto = remember {
                                    { value: String -> showMessage(photoPreview, value) }
                                },
                                onSheet = remember(selectedTicket) {
                                    { value: String -> selectSheet(selectedTicket, value) }
                                }
                            )
                        } else {
                            BackHandler(onBack = remember(selectedVisitId) {
                                { clearAttendanceSelection(selectedVisitId) }
                            })
                            Column(modifier = Modifier.padding(18.dp)) {
                                AdminBack(title = "\u6253\u5361\u8be6\u60c5", onBack = remember(selectedVisitId) {
                                    { clearAttendanceSelection(selectedVisitId) }
                                })
                                AdminEmpty("\u8be5\u8bb0\u5f55\u5df2\u5220\u9664\u6216\u4e0d\u5728\u5f53\u524d\u65e5\u671f\u8303\u56f4")
                            }
                        }
                    } else if (selectedReport.value != null) {
                        // The report detail is for one employee, whose id is selectedReport;
                        // changing the date inside it updates the shared date.
                        ManagementReportDetail(
                            data = week,
                            date = dateKey.value,
                            employeeId = selectedReport.value!!,
                            onBack = remember(selectedReport) {
                                { clearReportSelection(selectedReport) }
                            },
                            onDate = remember(dateKey) {
                                { value: String -> updateQuery(dateKey, value) }
                            }
                        )
                    } else {
                        // Saved state is kept per tab name, so each tab keeps its own scroll and
                        // input state when the user switches away.
                        holder.SaveableStateProvider(currentTab.value) {
                            ManagementTabContent(
                                week, dateKey, selectedVisitId, selectedReport, selectedTicket, inventoryTab, currentTab, refreshCount, recordMessage
                            )
                        }
                    }
                }
            }
        }
    }
}

// Full-size photo preview; closing it clears the previewed path.
@Composable
internal fun ManagementPhotoPanel(
    source: ManagementSource,
    imagePath: String,
    previewPhoto: MutableState<String?>,
) {
    // The close row sits below the status bar, and the image takes the rest of the height through
    // weight(1f).
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Clearing the shared path is the only way this panel closes itself; the caller
            // decides what to show once it is null.
            IconButton(onClick = remember { { previewPhoto.value = null } }) {
                Icon(Icons.Filled.Close, contentDescription = "关闭")
            }
        }
        AdminImage(
            source,
            imagePath,
            "现场照片",
            Modifier
                .fillMaxWidth()
                .weight(1f),
            true,
        )
    }
}

// Shows a single message; dismissing or confirming clears it.
@Composable
private fun ManagementMessageDialog(
    message: String,
    messageState: MutableState<String?>,
) {
    // Both outside dismissal and the confirm button set the shared message to null.
    AlertDialog(
        onDismissRequest = remember { { messageState.value = null } },
        confirmButton = {
            TextButton(onClick = remember { { messageState.value = null } }) { Text("确定") }
        },
        text = { Text(message) },
    )
}

/**
 * The scaffold's body as ManagementContent calls it: its values and setters go to
 * managementContentBody as state holders whose writes go back through the setters. What
 * sheetMonthId and detailId select is not known from the code; they are passed through only.
 */
@Composable
internal fun ManagementBody(
    padding: PaddingValues, data: BootstrapData, session: AuthSession, tab: String, setTab: (String) -> Unit,
    date: String, onDate: (String) -> Unit, week: ManagementWeek?, loading: Boolean, failure: String?, onRetry: () -> Unit,
    notices: List<ManagementNotice>, readIds: Set<String>, setReadIds: (Set<String>) -> Unit, noticeFailure: String?,
    onOpenNotice: (ManagementNotice) -> Unit, messages: Boolean, setMessages: (Boolean) -> Unit,
    visitId: String?, setVisitId: (String?) -> Unit, personId: String?, setPersonId: (String?) -> Unit,
    sheetId: String?, setSheetId: (String?) -> Unit, sheetMonthId: String?, setSheetMonthId: (String?) -> Unit,
    detailId: String?, setDetailId: (String?) -> Unit, todoOpenId: String?, setTodoOpenId: (String?) -> Unit,
    todoState: TodoState?, api: ManagementSource, scope: CoroutineScope, onRefresh: () -> Unit,
    onPhoto: (String) -> Unit, onVideo: (Uri?) -> Unit, onAlert: (String?) -> Unit,
    readStore: ManagementReadStore, navigation: AppNavigationStore, holder: SaveableStateHolder,
    onLogout: () -> Unit, onChangePassword: suspend (String, String) -> Unit, onUploadAvatar: suspend (ByteArray) -> AppUser,
) {
    // The counter is remembered once, so it reads the newest onRefresh through this updated state
    // instead of keeping the first one.
    val latestRefresh = rememberUpdatedState(onRefresh)
    val refreshCount = remember { RefreshCounter { latestRefresh.value() } }
    // Arguments are positional. sheetId becomes the ticket selection, messages becomes the summary
    // flag, personId the selected report, and noticeFailure is written through onAlert. The views
    // over notices and loading ignore writes. Writing null to the failure view calls onRetry. The
    // photo and video views always read null and forward non-null writes, the video path parsed
    // into a Uri. The new repair flag, inventory tab flag and pending action are local to this
    // body.
    managementContentBody(
        data, session, rememberSaveable { mutableStateOf(false) }, rememberView(sheetId, setSheetId), rememberView(messages, setMessages),
        readStore, rememberView(date, onDate), rememberView(visitId, setVisitId), rememberView(personId, setPersonId),
        rememberView(tab, setTab), rememberView(todoOpenId, setTodoOpenId), navigation, onLogout, onChangePassword, onUploadAvatar,
        holder, api, scope, week, refreshCount, rememberView(notices) {}, rememberView(readIds, setReadIds),
        rememberView(noticeFailure, onAlert), todoState, rememberSaveable { mutableStateOf(false) },
        rememberView(failure) { if (it == null) onRetry() }, rememberView(loading) {}, rememberView<String?>(null) { it?.let(onPhoto) },
        remember { mutableStateOf<String?>(null) }, rememberView<String?>(null) { onVideo(it?.let(Uri::parse)) }, padding,
    )
}

/** A state holder that reads value and hands every write to set. */
@Composable
internal fun <T> rememberView(value: T, set: (T) -> Unit): MutableState<T> {
    // Both the value and the setter go through updated state, so the one remembered StateView
    // always reads the newest value and calls the newest setter.
    val latest = rememberUpdatedState(value); val setter = rememberUpdatedState(set)
    return remember { StateView(latest, setter) }
}

/**
 * Writes do not change what value returns until the caller passes a new value and recomposes:
 * writing "b" over "a" calls the setter with "b", and value still reads "a" until then.
 */
private class StateView<T>(private val latest: State<T>, private val setter: State<(T) -> Unit>) : MutableState<T> {
    override var value: T
        get() = latest.value
        set(value) { setter.value(value) }
    override fun component1(): T = value
    /**
     * Destructuring gives a setter that writes through value, so it also goes to the caller.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/** The reload counter of the body: every write also asks ManagementContent to reload. */
private class RefreshCounter(private val onRefresh: () -> Unit) : MutableIntState {
    /**
     * Keeps its own snapshot state, so composables that read intValue recompose when it changes.
     */
    private val count = androidx.compose.runtime.mutableIntStateOf(0)
    override var intValue: Int
        get() = count.intValue
        set(value) { count.intValue = value; onRefresh() }
    /**
     * value goes through intValue, so writes by either name reach onRefresh.
     */
    override var value: Int
        get() = intValue
        set(value) { intValue = value }
    override fun component1(): Int = intValue
    override fun component2(): (Int) -> Unit = { intValue = it }
}

/** The message center: 全部已读, the load error with retry, the 30-day empty text and a card per notice. */
internal fun summaryItems(
    store: ManagementReadStore, notices: MutableState<List<ManagementNotice>>, readIds: MutableState<Set<String>>,
    failure: MutableState<String?>, retry: MutableIntState, date: MutableState<String>, messages: MutableState<Boolean>,
    visitId: MutableState<String?>, personId: MutableState<String?>, sheetId: MutableState<String?>, tab: MutableState<String>,
    todoOpenId: MutableState<String?>, navigation: AppNavigationStore, scope: LazyListScope,
) {
    scope.item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("消息中心", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Marks as read the ids of every notice in the list at the moment of the tap.
            TextButton(onClick = { markNotices(store, readIds, failure, notices.value.map { it.id }.toSet()) }, content = ComposableSingletonsManagementApp.markAllReadLabel)
        }
    }
    // A load failure adds an item with the message and a retry that raises the shared counter.
    failure.value?.let { message -> scope.item { AdminFailure(message) { refresh(retry) } } }
    // The empty text appears only when there are no notices and no failure, so an error is never
    // also shown as an empty list.
    if (notices.value.isEmpty() && failure.value == null) scope.item(content = ComposableSingletonsManagementApp.noRecentNoticesItem)
    // Items are keyed by notice id, so ids must be unique in the list, since LazyColumn rejects
    // duplicate keys. Each item gets the whole list and its index.
    scope.items(notices.value.size, key = { notices.value[it].id }) { index ->
        ManagementNoticeItem(notices.value, index, store, date, messages, visitId, personId, sheetId, tab, todoOpenId, navigation, readIds, failure)
    }
}

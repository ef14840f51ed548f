package com.weltabex.oa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.weltabex.oa.auth.AccountScreen
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.directory.ProjectDirectory
import com.weltabex.oa.management.ManagementApp
import com.weltabex.oa.push.ManagementPushHost
import com.weltabex.oa.push.WorkPush
import com.weltabex.oa.repair.InventoryScreen
import com.weltabex.oa.repair.InventoryTabs
import com.weltabex.oa.repair.RepairSheetsScreen
import com.weltabex.oa.reports.DailyReportScreen
import com.weltabex.oa.repair.LiveRepairScreen
import com.weltabex.oa.repair.RepairOrder
import com.weltabex.oa.todos.TodoNavIcon
import com.weltabex.oa.todos.TodoScreen
import com.weltabex.oa.todos.rememberTodoState
import com.weltabex.oa.ui.theme.BeonOATheme
import com.weltabex.oa.update.AppUpdateHost
import com.weltabex.oa.update.AppUpdateViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Scoped to this activity, so the same update ViewModel survives configuration changes and
        // is reused on recreation.
        val vm = ViewModelProvider(this)[AppUpdateViewModel::class.java]
        setContent {
            BeonOATheme {
                // Update handling wraps the whole app content.
                AppUpdateHost(vm) { BeonApp() }
            }
        }
    }
}

/**
 * Declaration order fixes each tab's ordinal; reordering changes any ordinal-based use.
 */
private enum class Tab(val label: String) { HOME("首页"), REPORT("日报"), TICKETS("维修"), TODOS("待办"), ACCOUNT("账户") }

/** The app's content: the authentication gate, which shows BeonApp(user, …) once signed in. */
@Composable
fun BeonApp() {
    authGateContent()
}

/**
 * The signed-in app for one session: the worker's tabs, or the management app for every other
 * role. bootstrap is null only for demo sessions.
 */
@Composable
fun BeonApp(
    user: AppUser,
    onLogout: () -> Unit,
    bootstrap: BootstrapData?,
    onReload: () -> Unit,
    session: AuthSession,
    onChangePassword: suspend (String, String) -> Unit,
    onUploadAvatar: suspend (ByteArray) -> AppUser,
) {
    if (user.role != AppRole.WORKER) {
        // Work push for the roles that receive it, and the management app. Demo sessions have no
        // bootstrap and the management app reads only the server, so they keep the account page.
        if (WorkPush.isManager(session)) ManagementPushHost(session)
        if (bootstrap != null) ManagementApp(session, bootstrap, onLogout, onChangePassword, onUploadAvatar)
        else AccountScreen(Modifier.fillMaxSize().safeDrawingPadding(), session, onLogout, onChangePassword, onUploadAvatar)
        return
    }
    val navigation = AppNavigationStore(LocalContext.current, user.id, session.demo)
    var tab by remember { mutableStateOf(Tab.entries.firstOrNull { it.name == navigation.tab() } ?: Tab.HOME) }
    // Polled for the tab's badge as well as its screen; demo sessions have no bootstrap and no to-dos.
    val todoState = bootstrap?.let { rememberTodoState(session, it) }
    // The project directory covers the tabs until its own back leaves it.
    var directory by rememberSaveable { mutableStateOf(false) }
    // The order whose 入场处理 opened the punch form on 首页, until that form closes.
    var ticket by remember { mutableStateOf<RepairOrder?>(null) }
    if (directory && bootstrap != null) {
        ProjectDirectory(bootstrap) { directory = false }
        return
    }
    Scaffold(
        topBar = { TopAppBar(title = appTitle) },
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry; navigation.setTab(entry.name) },
                        icon = { if (entry == Tab.TODOS && todoState != null) TodoNavIcon(todoState.pending) },
                        label = { Text(entry.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (tab) {
                Tab.HOME -> WorkerHome(session, bootstrap, ticket) { ticket = null }
                Tab.REPORT -> DailyReportScreen(Modifier, session)
                // 维修单 (index 0) and the parts, as management's TICKETS tab has them.
                Tab.TICKETS -> Column {
                    var inventory by rememberSaveable { mutableStateOf(false) }
                    // 旧版工单 shows the repair orders in place of the sheets until back.
                    var legacy by rememberSaveable { mutableStateOf(false) }
                    InventoryTabs(if (inventory) 1 else 0, user.canManageInventory) { inventory = it == 1 }
                    if (inventory) InventoryScreen(Modifier.weight(1f), session, user)
                    else if (bootstrap != null && legacy) {
                        BackHandler { legacy = false }
                        LiveRepairScreen(Modifier.weight(1f), session, bootstrap, { ticket = it; tab = Tab.HOME })
                    } else if (bootstrap != null) RepairSheetsScreen(Modifier.weight(1f), session, bootstrap, navigation) { legacy = true }
                }
                Tab.TODOS -> if (todoState != null) Column {
                    TextButton(TodoRefreshReference(todoState), Modifier.padding(horizontal = 8.dp), content = refreshTodosLabel)
                    TodoScreen(Modifier.weight(1f), session, todoState, null) {}
                }
                Tab.ACCOUNT -> Column {
                    AccountScreen(Modifier.weight(1f), session, onLogout, onChangePassword, onUploadAvatar)
                    if (bootstrap != null) TextButton({ directory = true }, Modifier.padding(horizontal = 24.dp)) { Text("项目资料") }
                }
                else -> Unit
            }
        }
    }
}

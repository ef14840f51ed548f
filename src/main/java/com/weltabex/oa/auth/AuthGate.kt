/*
 * Chooses between the login screen, a progress or error panel, and the main app, based on the
 * saved session and the server bootstrap result. A LaunchedEffect checks a restored or fresh
 * session against the server and stores the user the server returns. A 401 from that check, a
 * logout or a password change wipes the session, push work, navigation history and per-user UI
 * state. Per-user UI state is kept under the key "demo:userId". One dialog shows every notice set
 * in message.
 */
package com.weltabex.oa.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weltabex.oa.BeonApp
import com.weltabex.oa.push.WorkPush
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AuthGate() {
    val context = LocalContext.current
    val store = remember { AuthStore(context) }
    val api = remember { AuthApi() }
    val coroutineScope = rememberCoroutineScope()
    val saveableStateHolder = rememberSaveableStateHolder()
    // Demo sessions saved earlier are discarded here, so the app reopens on the login screen for
    // them.
    var session by remember { mutableStateOf(store.load()?.takeUnless { it.demo }) }
    // Starting true for a restored session puts the first frame on the progress panel, not on the
    // app without bootstrap data.
    var validating by remember { mutableStateOf(session != null && !session!!.demo) }
    var bootstrap by remember { mutableStateOf<BootstrapData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter is a key of the LaunchedEffect below, so raising it reruns the bootstrap even
    // when the token has not changed.
    var bootstrapAttempt by remember { mutableIntStateOf(0) }
    var confirmLogout by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // This reads session before clearing it, because the navigation store and the saved UI state
    // are both found by that session's demo flag and user id.
    fun clearLocal() {
        WorkPush.stop(context)
        session?.let { current ->
            AppNavigationStore(context, current.user.id, current.demo).clear()
            saveableStateHolder.removeState("${current.demo}:${current.user.id}")
        }
        store.clear(); session = null; validating = false; error = null; bootstrap = null
    }
    // A change of key cancels any running attempt and starts a new one, for example after a fresh
    // login with a new token.
    LaunchedEffect(bootstrapAttempt, session?.token) {
        val active = session ?: return@LaunchedEffect
        if (active.demo) return@LaunchedEffect
        validating = true; error = null
        try {
            // If the response has no user, requireNotNull throws and the generic catch shows the
            // error panel.
            val loaded = api.bootstrap(active); val verifiedUser = requireNotNull(loaded.user); val verified = active.copy(user = verifiedUser)
            // Push work keeps running only for accounts that WorkPush.isManager accepts.
            if (!WorkPush.isManager(verified)) WorkPush.stop(context)
            store.save(verified); session = verified
            bootstrap = loaded
        } catch (cancelled: CancellationException) {
            // Rethrowing keeps a cancelled attempt from showing as a load error.
            throw cancelled
        } catch (failure: Exception) {
            bootstrap = null
            // Only an AuthFailure with status 401 ends the session; any other failure keeps it and
            // offers retry or logout.
            if ((failure as? AuthFailure)?.status == 401) {
                WorkPush.stop(context); store.clear()
                AppNavigationStore(context, active.user.id, active.demo).clear()
                saveableStateHolder.removeState("${active.demo}:${active.user.id}")
                session = null; message = "登录已失效，请重新登录。"
            } else error = failure.message ?: "项目资料暂时无法读取，请重试。"
        }
        validating = false
    }

    val active = session
    if (active == null) {
        LoginScreen(
            // Returns an error message, or null once the session is saved.
            onLogin = { fresh ->
                runCatching {
                    store.save(fresh)
                    bootstrap = null
                    // A demo login goes straight to the app; a real login shows progress until the
                    // effect finishes.
                    validating = !fresh.demo
                    session = fresh
                }.exceptionOrNull()?.let { it.message ?: "无法保存登录" }
            }
        )
    } else if (validating || error != null) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text("BEON OA", style = MaterialTheme.typography.headlineLarge)
            // On a retry after a successful load, bootstrap is still set, so the panel says it is
            // verifying the login rather than loading data.
            if (validating) { CircularProgressIndicator(); Text(if (bootstrap == null) "正在读取项目资料…" else "正在验证登录…") } else {
                Text(error!!)
                Button(onClick = { bootstrapAttempt += 1 }) { Text("重试") }
                TextButton(onClick = { confirmLogout = true }) { Text("退出登录") }
            }
        }
    } else if (!active.demo && bootstrap == null) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            CircularProgressIndicator(); Text("正在读取项目资料…")
        }
    } else {
                saveableStateHolder.SaveableStateProvider("${active.demo}:${active.user.id}") {
        BeonApp(
            active.user,
            { confirmLogout = true },
            if (active.demo) null else bootstrap,
            { bootstrapAttempt += 1 },
            active,
            { old, new ->
                if (active.demo) error("演示账号不支持修改密码，请使用公司账号")
                api.changePassword(active, old, new)
                // If changePassword throws, this line is skipped and the caller receives the
                // exception; on success the user must log in again.
                clearLocal()
                message = "密码已修改，请重新登录。"
            },
            { bytes ->
                if (active.demo) error("演示账号不支持上传头像，请使用公司账号")
                val result = api.uploadAvatar(active, bytes)
                // The returned user replaces the user in the saved session and in bootstrap, and
                // it is also returned to the caller.
                val refreshed = active.copy(user = result)
                store.save(refreshed); session = refreshed
                bootstrap = bootstrap?.copy(user = result); result
            },
        )
    }
    }
    // Logout clears local state first, so the login screen appears at once. current is read
    // beforehand because clearLocal sets session to null. A server logout failure only shows a
    // notice.
    if (confirmLogout) AlertDialog(
        onDismissRequest = { confirmLogout = false },
        confirmButton = { TextButton({ confirmLogout = false; val current = session; clearLocal(); if (current != null && !current.demo) coroutineScope.launch { runCatching { api.logout(current) }.onFailure { message = "已退出本机登录。网络未能撤销服务器会话，可由管理员重置密码使旧会话失效。" } } }) { Text("退出") } },
        dismissButton = { TextButton({ confirmLogout = false }) { Text("取消") } },
        title = { Text("退出登录") },
        text = { Text("确定要退出登录吗？") }
    )
    val info = message
    if (info != null) AlertDialog(onDismissRequest = { message = null }, confirmButton = { TextButton({ message = null }) { Text("知道了") } }, text = { Text(info) })
}

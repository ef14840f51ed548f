/*
 * Renders the sign-in form as a single Jetpack Compose function and hands a successful
 * authentication result to the caller. The login and password text fields feed local Compose
 * state, and the submit button is enabled only while both are non-blank and no request is running.
 * On submit, a coroutine calls the authentication API through runCatching. A success passes the
 * session to onLogin, whose returned string becomes the on-screen error, and a failure shows the
 * exception message. The busy flag is raised before the request and cleared afterwards, and it
 * locks the inputs while the request runs.
 */
package com.weltabex.oa.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.ui.theme.BeonTeal
import com.weltabex.oa.ui.theme.BeonTealSoft
import kotlinx.coroutines.launch

/**
 * The onLogin callback receives the session and returns an error message to display, or null to
 * leave no error showing.
 */
@Composable
fun LoginScreen(onLogin: (AuthSession) -> String?) {
    // Demo mode is disabled; the demo-only branches below remain in the layout.
    val demoMode = false
    val context = LocalContext.current
    // Each piece of state is held with remember, so the typed text, error, visibility toggle and
    // busy flag survive recomposition but reset if the screen leaves the composition.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var showTest by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so a login coroutine launched from it is cancelled
    // when the screen is removed.
    val scope = rememberCoroutineScope()
    // AuthApi is remembered so recompositions reuse one instance instead of constructing a new one
    // on every frame.
    val authApi = remember { AuthApi() }
    Surface(color = MaterialTheme.colorScheme.background) {
        // verticalScroll comes before the paddings, so the insets and the 24dp margin sit inside
        // the scrollable content. imePadding lets the fields scroll above the on-screen keyboard
        // instead of being covered by it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .safeDrawingPadding()
                .imePadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text("KELTRA OA", color = BeonTeal, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("工程服务与维修管理", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(32.dp))

            Text("登录账号", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("使用账号、员工编号或手机号登录，岗位权限由公司分配。", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))

            // Editing either field clears any previous error, so a stale failure message
            // disappears as soon as the user starts correcting input.
            OutlinedTextField(
                value = login,
                onValueChange = {
                    login = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("登录账号") },
                leadingIcon = { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))
            // The password is masked with PasswordVisualTransformation unless passwordVisible is
            // true. The trailing icon flips that flag, and its description text changes with it.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("登录密码") },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        Icon(
                            if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (passwordVisible) "隐藏密码" else "显示密码"
                        )
                    }
                },
                singleLine = true
            )
            // The error block, including its spacer, is composed only while error is non-null, so
            // the layout closes up when there is no message.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (demoMode) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "已识别测试账号，登录后进入本机演示。",
                    color = BeonTeal,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(20.dp))

            // isNotBlank treats whitespace-only input as empty, so a login of three spaces keeps
            // the button disabled. The busy check prevents a second submission while one is in
            // flight.
            val canSubmit = !busy &&
                login.isNotBlank() &&
                password.isNotBlank()
            Button(
                onClick = {
                    scope.launch {
                        // Setting busy first disables both text fields and the button and switches
                        // the label, so the inputs cannot change while the request is running.
                        busy = true
                        // runCatching converts any exception thrown by the login call into a
                        // failed Result, so network or server errors reach the onFailure branch
                        // instead of crashing the coroutine.
                        val result = runCatching {
                            if (demoMode) {
                                DemoAccounts.authenticate(login, password)
                                    ?: throw IllegalArgumentException("测试密码不正确，请使用 <DEMO_PASSWORD>")
                            } else {
                                authApi.login(login, password)
                            }
                        }
                        result.onSuccess {
                            // The callback's return value overwrites error. A null return clears
                            // the message, and a non-null string is shown under the password field
                            // even though authentication itself succeeded.
                            error = onLogin(it)
                        }
                        result.onFailure {
                            // An exception with a null message falls back to a fixed network-error
                            // text, so the user always sees some explanation.
                            error = it.message ?: "无法连接登录服务，请检查网络"
                        }
                        // Busy is cleared after either branch has run, which re-enables the inputs
                        // and the button for another attempt.
                        busy = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = canSubmit
            ) {
                // The busy check comes first, so the in-progress label wins over the other two
                // labels while a request runs.
                Text(if (busy) "登录中…" else if (demoMode) "进入演示" else "登录")
            }
            Spacer(Modifier.height(16.dp))
            Text("账号由公司开通；忘记密码请联系管理员重置。", style = MaterialTheme.typography.bodySmall)
            // Tapping opens the privacy page in an external app via an ACTION_VIEW intent started
            // from the composition's context.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://keltra.example/privacy.html"))
                    )
                },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { Text("隐私协议") }
            // Test-account toggle is switched off.
            if (false) {
                TextButton(onClick = { showTest = !showTest }) {
                    Text(if (showTest) "收起测试账号" else "查看测试账号")
                }
            }
            if (showTest) {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = BeonTealSoft)
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("测试账号", fontWeight = FontWeight.Bold)
                        Text("18900000001 赵启航（老板）")
                        Text("13500000001 张一 / 13500000002 王二 / 13500000003 周三（工人）")
                        Text("密码：<DEMO_PASSWORD>")
                        Text("仅用于本机演示，不联网、不涉及真实企业数据。", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // The footer joins a mode-dependent first line with a fixed second line through an
            // embedded newline, so it renders as two lines in one Text.
            Text(
                (if (demoMode) "演示模式 · 本机资料" else "公司账号 · 加密连接服务器") +
                    "\n登录后保持会话，手机不保存密码。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

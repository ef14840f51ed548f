/*
 * Hosts the in-app update flow around the rest of the UI: children get a check-update callback
 * through LocalUpdateCheck, and AppUpdateHost shows UpdateDialog while the view model's state says
 * it is visible. UpdateDialog only renders the state and forwards clicks; the model owns checking,
 * downloading and errors. Installing goes through install(), which revalidates the APK and then
 * either opens the installer or sends the user to the unknown-sources settings screen. An
 * ON_RESUME lifecycle observer retries the install when model.permissionReturned() reports true
 * after the user comes back from settings.
 */
package com.weltabex.oa.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default is an empty lambda, so a caller composed outside AppUpdateHost can invoke it and
 * nothing happens.
 */
val LocalUpdateCheck: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

// 下载的 APK 按版本号和 SHA-256 前缀命名，存放在应用私有目录。
fun downloadedFile(context: Context, release: AppRelease): File =
    File(context.filesDir, "updates/beon-oa-${release.code}-${release.sha256.take(16)}.apk")

/**
 * Below API 26 this returns true without asking the PackageManager; from Android O on, the per-app
 * install permission decides.
 */
fun canInstallUpdates(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

/**
 * Timeouts, DNS failures and TLS errors all become one network message; any other exception shows
 * its own message.
 */
internal fun friendlyError(e: Exception): String =
    if (e is SocketTimeoutException || e is UnknownHostException || e is SSLException) {
        "网络连接失败，请检查网络后重试"
    } else {
        // Exceptions with a null message fall back to a generic failure text.
        e.message ?: "更新失败，请稍后重试"
    }

/**
 * The package name is fixed rather than read from the release, and the notes list is written as a
 * JSON array.
 */
fun AppRelease.toJson(): String = JSONObject()
    .put("packageName", "com.weltabex.oa")
    .put("versionCode", code)
    .put("versionName", name)
    .put("apkUrl", url)
    .put("size", size)
    .put("sha256", sha256)
    .put("notes", JSONArray(notes))
    .toString()

/**
 * 更新中心宿主：
 * - 通过 LocalUpdateCheck 向子内容提供检查更新的入口；
 * - 显示更新对话框，并在 APK 校验完成后进入安装器。
 *
 * 这里还接住 Android 8+ 的“安装未知应用”授权跳转：从设置页返回后再次尝试安装。
 */
@Composable
fun AppUpdateHost(
    model: AppUpdateViewModel,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This flag is shared by the dialog's install button and the guard in install(), so the button
    // stays disabled while an install attempt runs.
    val installing = remember { mutableStateOf(false) }

    // The result callback is empty because the follow-up happens in the ON_RESUME observer below,
    // not here.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }

    // 从“安装未知应用”设置页返回到前台时继续安装。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the lifecycle owner and the model, so the observer is registered again when
    // either one changes.
    DisposableEffect(lifecycleOwner, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && model.permissionReturned()) {
                install(scope, installing, model, context, permissionLauncher)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from outliving this composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    CompositionLocalProvider(LocalUpdateCheck provides { model.check() }) {
        content()
    }

    val state = model.state
    // Children stay composed whether or not the dialog is visible; the dialog is drawn after them.
    if (state.visible) {
        UpdateDialog(
            state = state,
            installing = installing.value,
            onDismiss = model::dismiss,
            onCheck = model::check,
            onDownload = model::download,
            onCancel = model::cancelDownload,
            onInstall = { install(scope, installing, model, context, permissionLauncher) },
        )
    }
}

private fun install(
    scope: kotlinx.coroutines.CoroutineScope,
    installing: MutableState<Boolean>,
    model: AppUpdateViewModel,
    context: Context,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
) {
    // Returns early while an earlier install coroutine has not yet cleared the flag.
    if (installing.value) return
    scope.launch {
        installing.value = true
        try {
            // 安装前重新验证已下载的 APK。
            val file = model.validatedFile()
            // 没有安装未知应用的授权时，先跳转到系统设置页。
            if (!canInstallUpdates(context)) {
                // The request is recorded in the model before the settings screen opens, and the
                // resume observer consults the model on return.
                model.permissionRequested()
                permissionLauncher.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
                )
            } else {
                // If startActivity throws, installationStarted is skipped and the error goes to
                // failInstall instead.
                context.startActivity(updateInstallIntent(context, file))
                model.installationStarted()
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine rather than being
            // reported as an install failure.
            throw cancelled
        } catch (error: Exception) {
            model.failInstall(error)
        } finally {
            // Cleared on every exit path, including failures and cancellation, so the install
            // button becomes usable again.
            installing.value = false
        }
    }
}

@Composable
fun UpdateDialog(
    state: UpdateState,
    installing: Boolean = false,
    onDismiss: () -> Unit,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
) {
    // busy is true only while downloading; it switches the dismiss button to cancel.
    val release = state.release; val busy = state.phase == UpdatePhase.DOWNLOADING
    AlertDialog(onDismissRequest = onDismiss, title = { Text(when(state.phase) {
        UpdatePhase.CHECKING -> "正在检查更新"; UpdatePhase.AVAILABLE -> "BEON OA ${release?.name} 可更新"
        UpdatePhase.DOWNLOADING -> "正在下载更新"; UpdatePhase.READY -> "更新已下载"; UpdatePhase.LATEST -> "已是最新版本"
        else -> "更新未完成"
    }) }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (state.phase) {
            UpdatePhase.CHECKING -> CircularProgressIndicator(Modifier.size(28.dp))
            UpdatePhase.AVAILABLE -> {
                release?.notes.orEmpty().forEach { Text("• $it") }
                Text("安装包 ${megabytes(release?.size ?: 0L)} MB，覆盖安装会保留登录和工作记录。", style = MaterialTheme.typography.bodySmall)
            }
            UpdatePhase.DOWNLOADING -> {
                // A missing or non-positive size becomes 1 to avoid dividing by zero. For example,
                // 5_242_880 bytes received of 10_485_760 gives 0.5 progress and "50% · 5.0 / 10.0
                // MB".
                val total = state.release?.size?.takeIf { it > 0 } ?: 1L
                LinearProgressIndicator(
                    progress = { (state.received.toFloat() / total).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().testTag("update-progress"),
                )
                // Integer percentage, clamped so a received count above the size still shows 100%.
                Text("${(state.received * 100 / total).coerceIn(0L, 100L)}% · ${megabytes(state.received)} / ${megabytes(total)} MB")
                Text("可以继续工作，下载完成后再安装。", style = MaterialTheme.typography.bodySmall)
            }
            UpdatePhase.READY -> Text("点击安装，按手机提示确认覆盖更新。首次使用需允许 BEON OA 安装应用。")
            // Shows the installed versionName read from the PackageManager.
            UpdatePhase.LATEST -> LocalContext.current.let { Text("当前版本 ${it.packageManager.getPackageInfo(it.packageName, 0).versionName}") }
            UpdatePhase.ERROR -> Text(state.error, color = MaterialTheme.colorScheme.error)
            else -> Unit
        }
    } },
    confirmButton = { when (state.phase) {
        UpdatePhase.AVAILABLE -> TextButton(onClick = onDownload) { Text("下载更新") }
        UpdatePhase.DOWNLOADING -> TextButton(onClick = onDismiss) { Text("后台下载") }
        // Disabled while `installing` is true, and the label switches to the preparing text.
        UpdatePhase.READY -> TextButton(onClick = onInstall, enabled = !installing) { Text(if (installing) "正在准备…" else "安装更新") }
        UpdatePhase.LATEST -> TextButton(onClick = onDismiss) { Text("知道了") }
        UpdatePhase.ERROR -> TextButton(onClick = onCheck) { Text("重新检查") }
        else -> Unit
    } }, dismissButton = {
        if (busy) TextButton(onClick = onCancel) { Text("取消") }
        else if (state.phase == UpdatePhase.AVAILABLE || state.phase == UpdatePhase.READY) TextButton(onClick = onDismiss) { Text("稍后") }
        else if (state.phase != UpdatePhase.LATEST) TextButton(onClick = onDismiss) { Text("关闭") }
    })
}

/**
 * Divides by 2^20 and formats with one decimal place. Locale.CHINA keeps the decimal point
 * independent of the device locale; for example, 15_728_640 bytes gives "15.0".
 */
private fun megabytes(bytes: Long) = String.format(Locale.CHINA, "%.1f", bytes / 1_048_576.0)

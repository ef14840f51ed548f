/*
 * Two composables run a consent-gated work push channel. ManagementPushHost re-reads consent on
 * lifecycle start, on permission results and on WorkPush.consentChanged. While consent holds and
 * the screen is started, it calls WorkPush.start and then WorkPush.bind at once and every 30
 * seconds. ManagementPushSettings shows a button whose label reflects consent and notification
 * state, recomputed whenever a counter is bumped. In both, confirming the dialog calls
 * WorkPush.enable and, on Android 13 and later, requests the notification permission.
 */
package com.weltabex.oa.push

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltabex.oa.auth.AuthSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun ManagementPushHost(session: AuthSession) {
    val context = LocalContext.current
    var consent by remember { mutableStateOf(WorkPush.hasConsent(context)) }
    // The dialog opens only when the first composition finds no consent. Later consent changes do
    // not reopen it, and dismissing it hides it for the rest of this composition.
    var showDialog by remember { mutableStateOf(!consent) }
    var foreground by remember { mutableStateOf(true) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val registration by WorkPush.registration.collectAsState()
    val consentChange by WorkPush.consentChanged.collectAsState()
    // Keyed on the flow's value, so each new emission restarts this effect and re-reads consent.
    LaunchedEffect(consentChange) { consent = WorkPush.hasConsent(context) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The granted flag is ignored; consent is re-read instead.
        consent = WorkPush.hasConsent(context)
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    foreground = true
                    consent = WorkPush.hasConsent(context)
                }
                // Clearing foreground cancels the bind loop below through its key, and ON_START
                // restarts it.
                Lifecycle.Event.ON_STOP -> foreground = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // While consented and in the foreground, bind now and then re-bind every 30 seconds.
    LaunchedEffect(session.token, consent, registration, foreground) {
        // Any key change has already cancelled the previous run, so returning here leaves no loop
        // running.
        if (!consent || !foreground) return@LaunchedEffect
        WorkPush.start(context)
        try {
            WorkPush.bind(context, session)
        } catch (e: CancellationException) {
            // Cancellation must propagate. Otherwise the catch-all below would swallow it and the
            // loop would outlive the cancelled effect.
            throw e
        } catch (_: Exception) {
        }
        while (true) {
            // The delay is a cancellation point, so a key change or leaving composition stops the
            // loop between binds.
            delay(30_000)
            try {
                WorkPush.bind(context, session)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    WorkPush.enable(context)
                    consent = true
                    showDialog = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Consent is already set true before this request. Below API 33, no
                        // runtime request is made.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }, content = ManagementPushComposables.agreeAndEnable)
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }, content = ManagementPushComposables.notEnabled)
            },
            title = ManagementPushComposables.workActivityTitle,
            text = ManagementPushComposables.workActivityDescription,
        )
    }
}

@Composable
fun ManagementPushSettings() {
    val context = LocalContext.current
    // Bumped to re-read the notification state after resume or a permission result.
    var resumeCount by remember { mutableIntStateOf(0) }
    var showDialog by remember { mutableStateOf(false) }
    // Any permission result, granted or denied, bumps the counter so the label is recomputed.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { resumeCount++ }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Recomputed only when resumeCount changes, for example from 0 to 1 on the first resume. A
    // change made in system settings therefore shows once the screen resumes.
    val enabled = remember(resumeCount) {
        WorkPush.hasConsent(context) && WorkPush.notificationEnabled(context)
    }
    // Without consent, the button opens the consent dialog. With consent, it opens the system
    // notification settings for this package.
    TextButton(onClick = {
        if (!WorkPush.hasConsent(context)) showDialog = true
        else context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE,
                context.packageName
            )
        )
    }) {
        Text("工作动态通知 · ${if (enabled) "已开启" else "前往开启"}")
    }
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    WorkPush.enable(context)
                    resumeCount++
                    showDialog = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The counter was bumped just before this, so the label refreshes even
                        // when no request is launched.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }, content = ManagementPushComposables.agreeAndEnableAlt)
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }, content = ManagementPushComposables.cancel)
            },
            title = ManagementPushComposables.workActivityTitleAlt,
            text = ManagementPushComposables.workActivityPushNote,
        )
    }
}

/*
 * A view model runs the in-app update flow: it asks an UpdateSource for the latest release,
 * downloads it, and carries the file through the install-permission round trip and validation.
 * Each step replaces the Compose-observable state with a new phase. Check and download share one
 * job, so only one of them runs at a time. SharedPreferences keep the pending release and the
 * awaiting-permission flag across process restarts, and init restores READY when both are present.
 */
package com.weltabex.oa.update

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateViewModel(
    application: Application,
    private val source: UpdateSource,
    automatic: Boolean,
) : AndroidViewModel(application) {

    constructor(application: Application) : this(application, AppUpdateApi(application), true)

    /**
     * Main.immediate keeps every state write on the main thread, and SupervisorJob stops one
     * failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences = application.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    private var job: Job? = null
    var state by mutableStateOf(UpdateState())
        private set
    var awaitingPermission: Boolean
        get() = preferences.getBoolean("awaiting_install_permission", false)
        private set(value) {
            // commit() writes synchronously, so the flag is saved before the user leaves for the
            // system settings screen.
            preferences.edit().putBoolean("awaiting_install_permission", value).commit()
        }

    init {
        // Restore a downloaded release that was waiting for the install permission.
        val restored = runCatching {
            // runCatching turns any parse failure into null, which sends init down the reset
            // branch.
            parseRelease(preferences.getString("pending_release", null) ?: "")
        }.getOrNull()
        if (awaitingPermission && restored != null) {
            state = UpdateState(
                phase = UpdatePhase.READY,
                release = restored,
                file = downloadedFile(application, restored),
                visible = true,
            )
        } else {
            awaitingPermission = false
            // An automatic check passes manual=false, so the dialog appears only if an update is
            // found.
            if (automatic) check(false)
        }
    }

    fun check(manual: Boolean = true) {
        // While a check or download is running, a manual request only reveals the dialog and does
        // not start a second job.
        if (job?.isCompleted == false) {
            if (manual) state = state.copy(visible = true)
            return
        }
        // An already-downloaded release is shown again instead of being checked afresh.
        if (state.phase == UpdatePhase.READY) {
            state = state.copy(visible = true)
            return
        }
        state = UpdateState(phase = UpdatePhase.CHECKING, visible = manual)
        job = scope.launch {
            try {
                val release = source.latest()
                // For example, release code 12 against installed 11 gives AVAILABLE and forces the
                // dialog visible.
                val hasUpdate = release.code > installedVersion(getApplication())
                state = UpdateState(
                    phase = if (hasUpdate) UpdatePhase.AVAILABLE else UpdatePhase.LATEST,
                    release = release,
                    visible = hasUpdate || state.visible,
                )
                if (!hasUpdate) preferences.edit().remove("pending_release").apply()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelDownload and onCleared really stop the
                // coroutine.
                throw e
            } catch (e: Exception) {
                state = UpdateState(UpdatePhase.ERROR, error = friendlyError(e), visible = state.visible)
            }
        }
    }

    fun download() {
        val release = state.release ?: return
        if (job?.isCompleted == false) return
        state = state.copy(phase = UpdatePhase.DOWNLOADING, received = 0, error = "", visible = true)
        job = scope.launch {
            try {
                // Progress callbacks may arrive off the main thread, so each update is switched
                // back to Main.
                val file = source.download(release) { bytes -> withContext(Dispatchers.Main) { state = state.copy(received = bytes) } }
                // The release is saved before READY is set, so init can restore it after a
                // restart.
                preferences.edit().putString("pending_release", release.toJson()).commit()
                state = state.copy(phase = UpdatePhase.READY, file = file, received = release.size)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state = state.copy(phase = UpdatePhase.ERROR, error = friendlyError(e))
            }
        }
    }

    fun dismiss() { state = state.copy(visible = false) }
    fun cancelDownload() {
        job?.cancel()
        // The release is kept, so download can start again from AVAILABLE.
        state = state.copy(phase = UpdatePhase.AVAILABLE, received = 0, visible = false)
    }

    fun permissionRequested() { awaitingPermission = true }

    fun permissionReturned(): Boolean {
        // This returns false unless permissionRequested ran first, and clearing the flag means
        // each return is handled once.
        if (!awaitingPermission) return false
        awaitingPermission = false
        state = state.copy(visible = true)
        return canInstallUpdates(getApplication())
    }

    fun installationStarted() {
        awaitingPermission = false
        dismiss()
    }

    suspend fun validatedFile(): File {
        val file = requireNotNull(state.file) { "请重新下载安装包" }
        val release = requireNotNull(state.release)
        withContext(Dispatchers.IO) { validateUpdateApk(getApplication(), file, release) }
        return file
    }

    fun failInstall(e: Exception) {
        // Clearing the file means phase ERROR cannot take the READY shortcut, so a fresh download
        // is needed.
        state = state.copy(phase = UpdatePhase.ERROR, file = null, error = friendlyError(e), visible = true)
    }

    override fun onCleared() { scope.cancel() }
}

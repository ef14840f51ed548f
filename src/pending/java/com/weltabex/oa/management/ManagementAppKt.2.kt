package com.weltabex.oa.management

import android.net.Uri
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AuthSession

@Composable
internal fun ManagementContent(
    session: AuthSession,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val navigationStore = remember(context) { AppNavigationStore(context) }
    val readStore = remember(context) { ManagementReadStore(context) }
    // A stored tab is only restored when it is still one of the known tabs.
    val tab = rememberSaveable {
        mutableStateOf(
            navigationStore.tab().takeIf { it in listOf("HOME", "REPORT", "TICKETS", "TODOS", "ACCOUNT") } ?: "HOME"
        )
    }
    val date = rememberSaveable { mutableStateOf(businessToday()) }
    val week = rememberSaveable { mutableStateOf(ManagementWeek(businessToday())) }
    val report = rememberSaveable { mutableStateOf("DAILY") }
    val sheetOpen = rememberSaveable { mutableStateOf(false) }
    val ticket = rememberSaveable { mutableStateOf("OPEN") }
    val startCount = rememberSaveable { mutableIntStateOf(0) }
    val appResumed = rememberSaveable { mutableStateOf(false) }
    val filterOpen = rememberSaveable { mutableStateOf(false) }
    // These are kept only with remember, so they reset when the activity is recreated, unlike the
    // saveable values.
    val alerts = remember { mutableStateOf<List<ManagementNotice>>(emptyList()) }
    val error = remember { mutableStateOf<String?>("") }
    val markedIds = remember { mutableStateOf(readStore.read()) }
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

    // Switching tabs closes menus and the picker and drops targets, so a new tab never opens on a
    // target from the previous one.
    fun changeTab(value: String) {
        menuOpen.value = false
        pickerOpen.value = false
        tab.value = value
        navigationStore.setTab(value)
        filterOpen.value = false
        visitTarget.value = null
        reportTarget.value = null
        sheetTarget.value = null
    }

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
                Lifecycle.Event.ON_START -> resume()
                Lifecycle.Event.ON_STOP -> pause()
                else -> Unit
            }
        }
        // A newly added observer is replayed the events up to the current state, so ON_START fires
        // here when already started and startCount counts the first start too.
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycle changes, keeps stale observers from
        // updating this state.
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // Persists the given notice ids as read; a failure is shown as the error message.
    fun mark(ids: Set<String>) {
        try {
            // The merged set is written to the store before the state changes, so a failed write
            // leaves markedIds as it was.
            val marked = markedIds.value + ids
            readStore.mark(marked)
            markedIds.value = marked
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    fun openNotice(notice: ManagementNotice) {
        mark(setOf(notice.id))
        date.value = notice.date
        filterOpen.value = false
        visitTarget.value = null
        reportTarget.value = null
        sheetTarget.value = null
        // All targets are cleared first, so only this notice's target is set; an unknown type
        // keeps the current tab.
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
        // The tab is saved after the branch so the stored value matches the tab shown, even when
        // the type was unknown.
        navigationStore.setTab(tab.value)
    }

    @Composable
    fun managementSurface() {
        Surface(
            color = Color.White,
            content = {
                ManagementTabContent(tab, session, startCount.intValue)
            },
        )
    }

    @Composable
    fun snackbarHost() {
        SnackbarHost(snackbar)
    }

}

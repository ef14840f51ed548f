package com.weltabex.oa.todos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltabex.oa.auth.AuthFailure
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.management.businessZone
import com.weltabex.oa.management.objects
import com.weltabex.oa.management.shiftDay
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Converts a timestamp to its calendar day in businessZone and returns null for null input. If
 * parsing fails, it falls back to the first ten characters.
 */
internal fun todoBusinessDate(value: String?): String? = value?.let { text ->
    runCatching {
        // The first 19 characters keep the seconds and drop any fraction. A trailing Z becomes
        // +0000.
        val normalized = text.take(19) + if (text.endsWith("Z")) {
            "+0000"
        } else {
            // A suffix like +05:30 becomes +0530, because the Z pattern needs an offset without a
            // colon.
            text.takeLast(6).replace(":", "")
        }
        val instant = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized)!!
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = businessZone }.format(instant)
    }.getOrElse { text.take(10) }
}

/**
 * org.json's isNull is true both for a JSON null and for a missing key, so either one gives a
 * Kotlin null.
 */
private fun JSONObject.nullableText(key: String): String? = if (isNull(key)) null else getString(key)

private fun JSONObject.todoPhotos(): List<TodoPhoto> = optJSONArray("photos")?.objects()?.map {
    TodoPhoto(it.getString("id"), it.getString("url"))
} ?: emptyList()

internal fun todoFromJson(o: JSONObject) = with(o) {
    TodoItem(
        getString("id"), getString("title"), optString("description"), getString("assignee_id"),
        getString("assignee_name"), getString("creator_name"),
        getString("planned_date"), if (isNull("project_id")) null else getString("project_id"),
        optString("project_name"), getString("status"), getInt("version"),
        optString("created_at"),
        if (isNull("completed_at")) null else getString("completed_at"),
        if (isNull("cancelled_at")) null else getString("cancelled_at"),
        optString("completion_note"),
        optBoolean("overdue"),
        optJSONArray("photos")?.objects()?.map { TodoPhoto(it.getString("id"), it.getString("url")) } ?: emptyList(),
        optJSONArray("events")?.objects()?.map {
            TodoHistory(
                it.getString("action"), it.getString("actor"), it.getString("time"), it.getJSONObject("data"),
                it.todoPhotos()
            )
        } ?: emptyList(),
        nullableText("due_date"), optInt("update_interval_days"),
        nullableText("viewed_at"),
        nullableText("claimed_at"), nullableText("last_progress_at"), optString("latest_progress_note"),
        optBoolean("needs_coordination"), nullableText("next_update_date"), optBoolean("update_due"),
        optInt("days_since_update"), optInt("overdue_days")
    )
}

@Composable
fun rememberTodoState(
    session: AuthSession, data: BootstrapData, source: TodoSource? = null
): TodoState {
    val api = source ?: remember(session.token) { TodoApi(session, data) }
    val state = remember(api) { TodoState(api) }
    val refreshVisible = remember { mutableStateOf(true) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only started screens load or poll. ON_START also forces an immediate refresh, and ON_STOP
    // pauses both effects.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> { refreshVisible.value = true; state.refresh() }
                Lifecycle.Event.ON_STOP -> refreshVisible.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // When visibility turns false, this loop is cancelled. Going visible again starts a fresh
    // 30-second cycle.
    LaunchedEffect(refreshVisible.value) {
        if (!refreshVisible.value) return@LaunchedEffect
        while (true) {
            delay(30_000)
            state.refresh()
        }
    }
    // If start, revision or visibility changes mid-request, the running load is cancelled and a
    // new one starts.
    LaunchedEffect(state.start, state.revision, refreshVisible.value) {
        if (!refreshVisible.value) return@LaunchedEffect
        state.loading = true
        try {
            val result = api.week(state.start)
            state.tasks = result.tasks
            state.pending = result.pending
            state.overdue = result.overdue
            state.failure = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Status 401 gets a fixed session message. Other errors use their own message, or a
            // fixed fallback if they have none.
            state.failure =
                if (error is AuthFailure && error.status == 401) "登录已失效，请重新登录"
                else error.message ?: "待办读取失败，请重试"
        } finally {
            state.loading = false
        }
    }
    return state
}

/**
 * Gives a map from each of the seven days starting at start to that day's count of tasks that are
 * not cancelled.
 */
internal fun todoCountsForWeek(tasks: List<TodoItem>, start: String) =
    (0..6).associate { offset ->
        val day = shiftDay(start, offset)
        day to tasks.count { task -> task.status != "cancelled" && task.onDay(day!!) }
    }

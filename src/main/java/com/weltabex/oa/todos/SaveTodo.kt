package com.weltabex.oa.todos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveTodo(
    id: String,
    task: TodoItem?,
    onSaved: (TodoItem) -> Unit,
    state: TodoState,
    due: MutableState<String>,
    date: MutableState<String>,
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
    title: MutableState<String>,
    description: MutableState<String>,
    person: MutableState<String>,
    interval: MutableIntState,
    project: MutableState<String>,
    fingerprint: MutableState<String>,
    requestId: MutableState<String>,
) {
    // A blank due date skips this check; otherwise the strings are compared by text, so the rule
    // matches calendar order only for zero-padded, year-first date strings. On failure busy is
    // never raised.
    if (due.value.isNotBlank() && due.value < date.value) {
        failure.value = "截止日期不能早于开始日期"
        return
    }
    busy.value = true
    failure.value = null
    // Blank due date and project are sent as JSON null rather than as empty strings.
    val dueDate = due.value.takeIf { date -> date.isNotBlank() }
    val projectId = project.value.takeIf { projectId -> projectId.isNotBlank() }
    val body =
        JSONObject()
            .put("id", id)
            .put("title", title.value.trim())
            .put("description", description.value.trim())
            .put("assignee_id", person.value)
            .put("planned_date", date.value)
            .put("due_date", dueDate ?: JSONObject.NULL)
            .put("update_interval_days", interval.intValue)
            .put("project_id", projectId ?: JSONObject.NULL)
    // Version is added before fingerprinting, so a changed task version also yields a fresh
    // request id.
    if (task != null) body.put("action", "update").put("version", task.version)
    // A new request id is issued only when the payload changes, so retries of the same payload reuse it.
    if (body.toString() != fingerprint.value) {
        fingerprint.value = body.toString()
        requestId.value = UUID.randomUUID().toString()
    }
    // Added after the fingerprint is taken, so request_id never affects the comparison.
    body.put("request_id", requestId.value)
    try {
        onSaved(if (task == null) state.source.create(body) else state.source.action(task.id, body))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failure.value = error.message ?: "保存失败，请重试"
    } finally {
        // Runs on success, error and cancellation alike.
        busy.value = false
    }
}

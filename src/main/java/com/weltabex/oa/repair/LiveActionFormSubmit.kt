/*
 * Packs the form's current field values and the order's version into one JSON object and passes it
 * to onSubmit, with busy and error state set around the call.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitLiveAction(
    onSubmit: suspend (JSONObject) -> Unit,
    id: String,
    order: RepairOrder,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    action: MutableState<String>,
    content: MutableState<String>,
    reason: MutableState<String>,
    result: MutableState<String>,
    assigneeId: MutableState<String>,
) {
    // The old error is cleared first, so a retry that succeeds does not keep showing a stale
    // message.
    busy.value = true
    error.value = null
    try {
        onSubmit(
            JSONObject()
                .put("id", id)
                .put("action", action.value)
                .put("content", content.value)
                .put("reason", reason.value)
                .put("result", result.value)
                .put("assignee_id", assigneeId.value)
                .put("version", order.version),
        )
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a submit
        // error by the catch below.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "提交失败，请重试"
    } finally {
        // Runs on success, failure and cancellation alike, so busy never stays true.
        busy.value = false
    }
}

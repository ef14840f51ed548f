/*
 * Submits the draft for one date and updates Compose state holders that the caller owns. It sends
 * the trimmed text, merges the returned report into the list and deletes the stored draft. Any
 * failure becomes a message in sendError and leaves the draft in place.
 */
package com.weltabex.oa.reports

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthFailure
import com.weltabex.oa.auth.AuthSession
import java.util.concurrent.CancellationException

internal suspend fun submitDailyReport(
    api: AuthApi,
    session: AuthSession,
    selectedDate: String,
    preferences: SharedPreferences,
    isSubmitting: MutableState<Boolean>,
    sendError: MutableState<String?>,
    content: MutableState<String>,
    plan: MutableState<String>,
    reports: MutableState<List<DailyReport>>
) {
    // Set before the call so the UI shows progress and drops a stale error; finally resets the
    // flag on every path.
    isSubmitting.value = true
    sendError.value = null
    try {
        val response = api.submitReport(session, selectedDate, content.value.trim(), plan.value.trim())
        val saved = reportFromJson(response.getJSONObject("report"))
        // Removes any entry for the same date before appending, so a list [A, B] resubmitted for A
        // becomes [B, saved A].
        reports.value = reports.value.filterNot { it.date == selectedDate } + saved
        // The saved report replaces the locally kept draft
        preferences.edit()
            .remove("${selectedDate}.content")
            .remove("${selectedDate}.plan")
            .apply()
    } catch (error: CancellationException) {
        // Rethrown so that the general Exception handler below never turns a cancellation into an
        // error message.
        throw error
    } catch (error: Exception) {
        // A 401 gets the login-expired text; other failures show the exception message, or a retry
        // text when that is null.
        sendError.value = if (error is AuthFailure && error.status == 401) "登录已失效，草稿已保留，请重新登录。" else error.message ?: "提交失败，草稿已保留，请重试。"
    } finally {
        isSubmitting.value = false
    }
}

/*
 * Runs a password change through the supplied callback while updating Compose state. Busy is set
 * for the call's span, and error is cleared first, then filled if the call throws.
 */
package com.weltabex.oa.auth

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun changePassword(
    onChangePassword: suspend (String, String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    oldState: MutableState<String>,
    newState: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        onChangePassword(oldState.value, newState.value)
    } catch (cause: CancellationException) {
        // Cancellation is passed on, not shown as an error
        throw cause
    } catch (cause: Exception) {
        // An exception without a message falls back to a fixed retry prompt.
        error.value = cause.message ?: "修改失败，请重试"
    } finally {
        busy.value = false
    }
}

/*
 * Loads a chosen image URI into preview bytes through prepareAvatar. Busy is marked during the
 * work, and both error and message are cleared beforehand.
 */
package com.weltabex.oa.auth

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    preview: MutableState<ByteArray?>,
) {
    busy.value = true
    error.value = null
    message.value = null
    try {
        // If prepareAvatar throws, preview keeps its previous value and only error changes.
        preview.value = prepareAvatar(context, uri)
    } catch (cause: CancellationException) {
        // Cancellation is passed on, not shown as an error
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message ?: "图片无法读取，请重新选择"
    } finally {
        busy.value = false
    }
}

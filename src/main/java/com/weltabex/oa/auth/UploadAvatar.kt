/*
 * Sends avatar bytes through the callback. On success, it stores the returned user and the already
 * decoded image, drops the pending preview and posts a confirmation message. Busy brackets the
 * call, and error is cleared first.
 */
package com.weltabex.oa.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.CancellationException

suspend fun uploadAvatar(
    onUploadAvatar: suspend (ByteArray) -> AppUser,
    bytes: ByteArray,
    image: ImageBitmap,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    user: MutableState<AppUser?>,
    avatar: MutableState<ImageBitmap?>,
    preview: MutableState<ByteArray?>,
    message: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        val updated = onUploadAvatar(bytes)
        // These updates run only after the upload returns, so a failed upload leaves user, avatar
        // and preview unchanged.
        user.value = updated
        avatar.value = image
        preview.value = null
        message.value = "头像已更新"
    } catch (cause: CancellationException) {
        // Cancellation is passed on, not shown as an error
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message ?: "上传失败，请重试"
    } finally {
        busy.value = false
    }
}

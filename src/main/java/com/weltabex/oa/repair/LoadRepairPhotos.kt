/*
 * Copies the picked image URIs into uniquely named cache files on the IO dispatcher and appends
 * their absolute paths to the photo list. Busy is true while this runs. Any failure sets the error
 * message and leaves the list unchanged.
 */
package com.weltabex.oa.repair

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRepairPhotos(
    busy: MutableState<Boolean>,
    uris: List<Uri>,
    photos: MutableState<ArrayList<String>>,
    context: Context,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        val copied = withContext(Dispatchers.IO) {
            // Caps the list at five photos: with 3 already present, only the first 2 URIs are
            // copied.
            uris.take(5 - photos.value.size).map { uri ->
                val file = File(context.cacheDir, "sheet-${UUID.randomUUID()}.jpg")
                context.contentResolver.openInputStream(uri).use { input ->
                    requireNotNull(input)
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                file.absolutePath
            }
        }
        // Assigns a fresh ArrayList so the state receives a new value.
        photos.value = ArrayList(photos.value + copied)
    } catch (e: Exception) {
        error.value = "照片读取失败，请重新选择"
    } finally {
        busy.value = false
    }
}

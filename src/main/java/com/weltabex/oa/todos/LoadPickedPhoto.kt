/*
 * Copies the picked URI's content into a uniquely named cache file on the IO dispatcher, then
 * appends that file's path to the photo list; a null stream or any read error sets a failure
 * message instead.
 */
package com.weltabex.oa.todos

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedPhoto(context: Context, uri: Uri, photos: MutableState<ArrayList<String>>, failure: MutableState<String?>) {
    try {
        val copied = withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "todo-${UUID.randomUUID()}.jpg")
            val source = requireNotNull(context.contentResolver.openInputStream(uri))
            source.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            file.absolutePath
        }
        // A new list is assigned because changing the held list in place would leave the state's
        // value the same object.
        photos.value = ArrayList(photos.value + copied)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failed: Exception) {
        failure.value = "照片读取失败，请重新选择"
    }
}

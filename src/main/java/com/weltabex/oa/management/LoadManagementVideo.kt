/*
 * Fetches a video address for an id and stores it as a Uri; any other failure's message goes into
 * mediaFailure instead.
 */
package com.weltabex.oa.management

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
private suspend fun loadManagementVideo(
    api: ManagementSource,
    id: String,
    video: MutableState<Uri?>,
    mediaFailure: MutableState<String?>,
) {
    try {
        video.value = Uri.parse(api.video(id))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failure with no message sets mediaFailure to null.
        mediaFailure.value = error.message
    }
}

/*
 * Supplies a callback that removes one video from the list state and deletes its video and poster
 * files.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState

import java.io.File

internal class RemoveVideoAction(
    private val video: RepairVideo,
    private val videos: MutableState<ArrayList<RepairVideo>>
) : () -> Unit {
    override operator fun invoke() {
        videos.value = ArrayList(videos.value.minus(video))
        File(video.path).delete()
        File(video.poster).delete()
    }
}

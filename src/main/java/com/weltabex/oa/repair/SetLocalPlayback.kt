/*
 * Supplies a private callback that points the local playback state at a file Uri built from one
 * video's path.
 */
package com.weltabex.oa.repair

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

private class SetLocalPlayback(
    private val video: RepairVideo,
    private val localPlaybackDelegate: MutableState<Uri?>
) : () -> Unit {
    override operator fun invoke() {
        localPlaybackDelegate.value = Uri.fromFile(File(video.path))
    }
}

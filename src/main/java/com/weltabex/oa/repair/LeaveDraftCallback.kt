/*
 * Packages leaveDraft and its four arguments as a no-argument function object, usable wherever a
 * () -> Unit callback is expected.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class LeaveDraftCallback(
    private val onBack: () -> Unit,
    private val videoJob: MutableState<Job?>,
    private val captureVideoPath: MutableState<String?>,
    private val videos: MutableState<ArrayList<RepairVideo>>
) : () -> Unit {
    override operator fun invoke() {
        leaveDraft(onBack, videoJob, captureVideoPath, videos)
    }
}

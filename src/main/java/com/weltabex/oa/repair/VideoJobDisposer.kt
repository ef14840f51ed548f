package com.weltabex.oa.repair

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

// Cancels the running video job when the effect leaves the composition.
internal class VideoJobDisposer(
    private val videoJob: MutableState<Job?>,
) : DisposableEffectResult {

    override fun dispose() {
        // A null job means nothing was started; cancelling a finished job does nothing.
        videoJob.value?.let { it.cancel() }
    }
}

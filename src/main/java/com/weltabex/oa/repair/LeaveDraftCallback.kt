package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * Holds the MutableState holders rather than their values, so leaveDraft reads whatever state is
 * current when invoked.
 */
internal class LeaveDraftCallback(
    private val onBack: () -> Unit,
    private val videoJobDelegate: MutableState<Job?>,
    private val captureVideoPathDelegate: MutableState<String?>,
    private val videosDelegate: MutableState<ArrayList<RepairVideo>>
) : () -> Unit {
    override operator fun invoke() {
        leaveDraft(onBack, videoJobDelegate, captureVideoPathDelegate, videosDelegate)
    }
}

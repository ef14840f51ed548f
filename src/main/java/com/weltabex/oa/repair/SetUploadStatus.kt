/*
 * Sets the status text to the video's one-based position over the list size and the percent; for
 * example, index 0 of 3 at 40 shows 1/3 and 40%.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState

internal suspend fun setUploadStatus(
    index: Int,
    progress: Int,
    videos: MutableState<ArrayList<RepairVideo>>,
    uploadStatus: MutableState<String>
) {
    uploadStatus.value = "\u4e0a\u4f20\u89c6\u9891 ${index + 1}/${videos.value.size} \u00b7 $progress%"
}

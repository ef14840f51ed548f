package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weltabex.oa.punch.PunchThumbnail

/**
 * Renders one video row; index refers to items, while delete edits the separate videos state and,
 * as RemoveVideoAction does, removes the compressed file and its cover.
 */
internal class RepairSheetItemContent(
    private val items: List<RepairVideo>,
    private val videos: MutableState<ArrayList<RepairVideo>>,
    private val localPlayback: MutableState<RepairVideo?>,
    private val busy: MutableState<Boolean>,
    private val compressing: MutableState<Boolean>,
) {
    // A composable extension type cannot be a supertype; the row is called as item(scope, index).
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            PunchThumbnail(video.poster, Modifier.size(80.dp))
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                // Whole seconds are truncated: 2500 ms shows 2. Size is in MiB, e.g. 1572864 bytes
                // shows 1.5.
                Text(String.format("${video.durationMs / 1000L}秒 · %.1fMB", video.bytes / 1024.0 / 1024.0))
                Text(if (video.hasAudio) "已压缩 · 保留声音" else "已压缩 · 原视频无声音", style = MaterialTheme.typography.bodySmall)
                TextButton({ localPlayback.value = video }, content = { Text("播放") })
            }
            TextButton(
                onClick = RemoveVideoAction(video, videos),
                enabled = !busy.value && !compressing.value,
                content = { Text("删除") },
            )
        }
    }
}

package com.weltabex.oa.management

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.repair.RepairSheet

@Composable
private fun RepairCauseText(sheet: RepairSheet) {
    Text(sheet.cause, fontSize = 13.sp, lineHeight = 23.sp)
}

@Composable
private fun RepairResultText(sheet: RepairSheet) {
    Text(sheet.result, fontSize = 13.sp, lineHeight = 23.sp)
}

// Site record section: the first photo and the first video side by side
private fun LazyListScope.repairSheetMediaItem(
    sheet: RepairSheet,
    source: ManagementSource,
    onOpenImage: (String) -> Unit,
    onPlayVideo: (String) -> Unit
) {
    item {
        // The subtitle counts every photo and video, though the row below shows only the first of
        // each.
        AdminSection("现场记录", "${sheet.photos.size} 张照片 · ${sheet.videos.size} 段视频") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both tiles use weight 1f, so they split the row evenly; when only one exists it
                // takes the full width.
                sheet.photos.firstOrNull()?.let { photo ->
                    val path = "/api/v1/mobile/repair-photos/${photo.first}/"
                    AdminImage(source, path, "现场照片", Modifier.weight(1f).height(110.dp)) {
                        // The viewer gets the full relative path, while the video callbacks get
                        // only the bare id.
                        onOpenImage(path)
                    }
                }
                sheet.videos.firstOrNull()?.let { video ->
                    Box(modifier = Modifier.weight(1f).height(110.dp).clickable { onPlayVideo(video.first) }) {
                        AdminImage(source, "/api/v1/mobile/repair-videos/${video.first}/poster/", "视频封面", Modifier.fillMaxSize())
                        Icon(
                            Icons.Default.PlayCircleFilled,
                            "播放现场视频",
                            Modifier.size(34.dp).align(Alignment.Center),
                            tint = Color.White
                        )
                        // Duration is stored in milliseconds
                        Text(
                            "${video.second / 1000L} 秒",
                            Modifier.align(Alignment.BottomEnd).padding(7.dp),
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                }
            }
            // Shown only when both lists are empty.
            if (sheet.photos.isEmpty() && sheet.videos.isEmpty()) {
                Text("此单未附现场记录", color = adminMuted, fontSize = 12.sp)
            }
        }
    }
}

// One button for every video after the first, which is already shown in the media row
private fun LazyListScope.repairSheetExtraVideosItem(
    sheet: RepairSheet,
    onPlayVideo: (String) -> Unit
) {
    item {
        // Skips the video already shown in the media row, so a sheet with zero or one video still
        // emits this item but renders no buttons.
        for (video in sheet.videos.drop(1)) {
            OutlinedButton(onClick = { onPlayVideo(video.first) }) {
                Icon(Icons.Default.PlayCircleFilled, null)
                // Long division truncates, so 4999 gives "4 秒" and anything under 1000 gives "0
                // 秒".
                Text("${video.second / 1000L} 秒", fontSize = 12.sp)
            }
        }
    }
}

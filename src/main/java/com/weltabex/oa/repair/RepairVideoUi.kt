/*
 * Shows two Compose dialogs for repair videos: a preview player and a trim range picker. The
 * player dialog builds one ExoPlayer per uri, hands it to a PlayerView inside the dialog, and
 * releases it on disposal. The trim dialog keeps a range in seconds, converts it to milliseconds
 * clamped to durationMs, and enables confirmation only for a valid span.
 */
package com.weltabex.oa.repair

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** 视频预览播放对话框（用 ExoPlayer / Media3） */
@Composable
fun RepairVideoPlayer(uri: Uri, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on uri, so a new uri builds a new player; playWhenReady false loads the media but
    // waits for the user to press play.
    val player = remember(uri) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(uri)); prepare(); playWhenReady = false
        }
    }
    // Keyed on the same player, so the old player is released when the uri changes or the dialog
    // leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, content = ComposableSingletonsRepairVideoUi.closeText) },
        title = ComposableSingletonsRepairVideoUi.videoDialogTitle,
        text = {
            AndroidView(
                modifier = Modifier.fillMaxWidth().height(280.dp),
                factory = { c -> PlayerView(c).also { it.player = player; it.useController = true } },
                update = { it.player = player },
            )
        },
    )
}

/** 视频裁剪对话框：durationMs=原视频时长；onConfirm(start,end) 为毫秒；片段需在 1~30 秒 */
@Composable
fun RepairVideoTrim(
    durationMs: Long,
    onCancel: () -> Unit,
    onConfirm: (Long, Long) -> Unit,
) {
    // Duration in fractional seconds, e.g. 45500 ms gives 45.5.
    val total = (durationMs / 1000f)
    // Starts on the first 30 s, or the whole video if shorter: 45.5 gives 0..30. There is no
    // remember key, so a changed durationMs keeps the old range.
    var range by remember { mutableStateOf(0f..minOf(30f, total)) }   // 秒
    val sel = range.endInclusive - range.start
    // Checked on the milliseconds that onConfirm hands to compression, which refuses anything over
    // 30000 ms. A video shorter than 1 s can never give a valid span.
    val valid = sel >= 1f && (range.endInclusive * 1000).toLong().coerceAtMost(durationMs) - (range.start * 1000).toLong() <= REPAIR_VIDEO_LIMIT_MS
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = { onConfirm((range.start * 1000).toLong(), (range.endInclusive * 1000).toLong().coerceAtMost(durationMs)) },
                content = ComposableSingletonsRepairVideoUi.confirmCompressText,
            )
        },
        dismissButton = { TextButton(onClick = onCancel, content = ComposableSingletonsRepairVideoUi.cancelText) },
        title = ComposableSingletonsRepairVideoUi.trimDialogTitle,
        text = {
            Column {
                Text("原视频 ${total.toInt()} 秒，请选取要保留的内容，最长30秒。")
                // The slider works in seconds over the full video length, so the user can pick
                // more than 30 s and the confirm button disables.
                RangeSlider(value = range, onValueChange = { range = it }, valueRange = 0f..total)
                // Values are truncated, so 2.7..5.2 shows "2秒 ～ 5秒 · 共 2秒".
                Text("${range.start.toInt()}秒 ～ ${range.endInclusive.toInt()}秒 · 共 ${(total.let { range.endInclusive - range.start }).toInt()}秒")
                // Appears for a span under 1 s or over 30000 ms, e.g. 0..30.5 gives 30500 ms.
                if (!valid) Text("片段长度需为1～30秒", color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

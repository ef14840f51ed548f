package com.weltabex.oa.repair

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.weltabex.oa.punch.punchTime
import com.weltabex.oa.ui.theme.beonOrange

// The evidence viewer's padded content: a column with a zoomable, draggable
// evidence image, a reset button, and the attachment's caption.
// Members used here and declared elsewhere in this file:
//   fun EvidenceImage(s: String, modifier: Modifier)
//   fun evidenceScale(state: MutableFloatState): Float
//   fun evidenceOffset(state: MutableState<Offset>): Long
//   fun setEvidenceOffset(state: MutableState<Offset>, l: Long)
//   fun setEvidenceScale(state: MutableFloatState, f: Float)
@Composable
private fun evidenceViewerContent(attachment: RepairAttachment, state: MutableFloatState, state2: MutableState<Offset>, padding: PaddingValues) {
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the image the height the button and captions leave, and clipToBounds
        // keeps a zoomed image from drawing over them.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .pointerInput(attachment.id) {
                    // Keyed on attachment.id, so the gesture detector restarts when another
                    // attachment is shown. Zoom compounds: a 1.5 pinch at scale 2 gives 3.
                    detectTransformGestures { _, pan, zoom, _ ->
                        setEvidenceScale(state, evidenceScale(state) * zoom)
                        setEvidenceOffset(state2, (Offset(evidenceOffset(state2)) + pan).packedValue)
                    }
                }
        ) {
            EvidenceImage(
                attachment.path,
                modifier = Modifier.fillMaxSize().graphicsLayer { applyEvidenceTransform(state, state2) },
            )
        }
        TextButton({ resetEvidenceView(state, state2) }) { Text("复位") }
        Text("${punchTime(attachment.time)} · ${attachment.actor}")
        Text(attachment.category)
        if (attachment.demo) {
            Text("复用演示素材，图片内的时间、项目和签字不代表本工单。", color = beonOrange, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun GraphicsLayerScope.applyEvidenceTransform(state: MutableFloatState, state2: MutableState<Offset>) {
    // The offset travels as Compose's packed Offset: x's float bits sit in the high 32 bits, so
    // shifting right by 32 leaves them in the low word, which toInt keeps.
    val offsetX = evidenceOffset(state2) shr 32
    // Masking with the low 32 bits keeps y's float bits, e.g. Offset(3f, 4f) unpacks back to
    // translation 3 and 4.
    val offsetY = (evidenceOffset(state2) and 4294967295).toInt()
    scaleX = evidenceScale(state)
    scaleY = evidenceScale(state)
    translationX = Float.fromBits(offsetX.toInt())
    translationY = Float.fromBits(offsetY.toInt())
    clip = true
}

/**
 * Scale 1 and a zero offset are the identity transform.
 */
private fun resetEvidenceView(state: MutableFloatState, state2: MutableState<Offset>) {
    setEvidenceScale(state, 1f)
    setEvidenceOffset(state2, Offset.Zero.packedValue)
}

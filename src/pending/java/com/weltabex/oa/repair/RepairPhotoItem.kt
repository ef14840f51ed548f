package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item body for one attachment: image plus a Remove button. The index must be valid for
 * items.
 */
class RepairPhotoItem(private val items: List<*>, private val photosDelegate: MutableState<*>) : (LazyItemScope, Int, Composer, Int) -> Unit {
  public override fun invoke(
    it: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    @Suppress("NAME_SHADOWING") var changed = changed
    // Bits for it stay zero when the caller does not know; the composer then decides whether it
    // changed.
    if (changed and 0b0110 == 0) changed = changed or if (composer.changed(it)) 0b0100 else 0b0010
    if (changed and 0b00110000 == 0) changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
    // The row is skipped only when both arguments are reported unchanged and the caller does not
    // force a rerun.
    if (composer.shouldExecute(changed and 0b10010011 != 0b10010010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws ClassCastException if items holds anything other than RepairAttachment.
      val p = items[index] as RepairAttachment
      composer.startReplaceGroup(369915511)
      sourceInformation(composer, "CN(photo)*97@7486L121:RepairList.kt#2d5eut")
      Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top,
      ) {
        EvidenceImage(p.path, Modifier.size(84.dp))
        // Keep the click action for as long as the attachment stays the same.
        sourceInformationMarkerStart(composer, -787730326, "CC(remember):RepairList.kt#9igjgp")
        val invalid = composer.changed(p)
        var onClick = composer.rememberedValue()
        // On first composition nothing is stored yet, so the action is built then as well.
        if (invalid || onClick === Composer.Empty) {
          // The action captures both the attachment and the photo list state, so Remove acts on
          // this exact entry.
          onClick = RepairPhotoTapAction(p, photosDelegate)
          composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        @Suppress("UNCHECKED_CAST")
        TextButton(
            onClick = onClick as () -> Unit,
            content = { Text("Remove") },
        )
      }
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the row drawn last time without rerunning its content.
      composer.skipToGroupEnd()
    }
  }
}

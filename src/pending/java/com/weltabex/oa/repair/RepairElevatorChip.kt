package com.weltabex.oa.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Filter chip for one elevator name. It shows as selected when the name equals the stored elevator
 * value.
 */
class RepairElevatorChip(private val items: List<*>, private val elevatorDelegate: MutableState<*>) : (LazyItemScope, Int, Composer, Int) -> Unit {
  public override fun invoke(
    it: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    @Suppress("NAME_SHADOWING") var changed = changed
    if (changed and 0b0110 == 0) changed = changed or if (composer.changed(it)) 0b0100 else 0b0010
    if (changed and 0b00110000 == 0) changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
    if (composer.shouldExecute(changed and 0b10010011 != 0b10010010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws ClassCastException if items holds anything other than String.
      val e = items[index] as String
      composer.startReplaceGroup(619881867)
      sourceInformation(composer, "CN(e)*82@5915L12,82@5934L9,82@5875L69:RepairList.kt#2d5eut")
      val selected = e == elevatorDelegate.value
      sourceInformationMarkerStart(composer, -1226928577, "CC(remember):RepairList.kt#9igjgp")
      // Names are compared with equals, so an equal but new String keeps the stored toggle.
      val invalid = composer.changed(elevatorDelegate) or composer.changed(e)
      var onClick = composer.rememberedValue()
      if (invalid || onClick === Composer.Empty) {
        // The toggle captures the name and the elevator state it updates.
        onClick = RepairElevatorToggleAction(e, elevatorDelegate)
        composer.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      FilterChip(
          selected = selected,
          onClick = onClick as () -> Unit,
          label = rememberComposableLambda(1165734944, true, RepairElevatorChipLabel(e)) as @Composable () -> Unit,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}

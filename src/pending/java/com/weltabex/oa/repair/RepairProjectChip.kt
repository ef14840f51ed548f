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

import com.weltabex.oa.punch.PunchProject

/**
 * Filter chip for one project. It shows as selected when the project id equals the stored project
 * id.
 */
class RepairProjectChip(private val items: List<*>, private val projectIdDelegate: MutableState<*>, private val elevatorDelegate: MutableState<*>) : (LazyItemScope, Int, Composer, Int) -> Unit {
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
    // The body is skipped only when neither it nor index changed and no rerun is forced.
    if (composer.shouldExecute(changed and 0b10010011 != 0b10010010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws ClassCastException if items holds anything other than PunchProject.
      val p = items[index] as PunchProject
      composer.startReplaceGroup(-43735950)
      sourceInformation(composer, "CN(p)*80@5685L57,80@5749L14,80@5641L123:RepairList.kt#2d5eut")
      val selected = p.id == projectIdDelegate.value
      sourceInformationMarkerStart(composer, -1941072145, "CC(remember):RepairList.kt#9igjgp")
      // The toggle captures the project and both states, so a change to any of them rebuilds it.
      // The project is compared by identity, not by equals.
      val invalid = composer.changed(projectIdDelegate) or composer.changedInstance(p) or composer.changed(elevatorDelegate)
      var onClick = composer.rememberedValue()
      if (invalid || onClick === Composer.Empty) {
        onClick = RepairProjectToggleAction(p, projectIdDelegate, elevatorDelegate)
        composer.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      FilterChip(
          selected = selected,
          onClick = onClick as () -> Unit,
          label = rememberComposableLambda(632013411, true, RepairProjectChipLabel(p)) as @Composable () -> Unit,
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

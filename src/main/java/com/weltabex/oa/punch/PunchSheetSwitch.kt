package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState
import com.weltabex.oa.repair.RepairSheet
import java.util.ArrayList

// The new checked value is ignored; toggling is driven by the current selection.
internal class PunchSheetSwitch(
  private val selected: Boolean,
  private val sheet: RepairSheet,
  private val submitting: MutableState<Boolean>,
  private val selectedSheetIds: MutableState<ArrayList<String>>,
  private val photo: MutableState<PunchPhoto?>,
) : (Boolean) -> Unit {
  /**
   * Makes the same call as PunchSheetToggleAction, so switch and row taps behave alike; selected
   * must be current.
   */
  override fun invoke(value: Boolean) {
    togglePunchSheet(selected, sheet, submitting, selectedSheetIds, photo)
  }
}

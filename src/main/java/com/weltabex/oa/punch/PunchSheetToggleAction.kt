/*
 * Click callback that toggles a repair sheet's selection by passing its captured state to
 * togglePunchSheet.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState
import com.weltabex.oa.repair.RepairSheet
import java.util.ArrayList

internal class PunchSheetToggleAction(
  private val selected: Boolean,
  private val sheet: RepairSheet,
  private val submitting: MutableState<Boolean>,
  private val selectedSheetIds: MutableState<ArrayList<String>>,
  private val photo: MutableState<PunchPhoto?>,
) : () -> Unit {
  override fun invoke() {
    // selected is the value captured when the action was built.
    togglePunchSheet(selected, sheet, submitting, selectedSheetIds, photo)
  }
}

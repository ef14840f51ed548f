/*
 * Renders one row of the punch history list as a clickable card. The index picks a visit from
 * items; tapping the card runs a toggle that sets or clears the visit id held in expanded.
 * PunchHistoryCardContent builds the card body from that visit and the shared sheet, refresh,
 * error, revision and current-sheet state.
 */
package com.weltabex.oa.punch

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.weltabex.oa.repair.RepairSheet
import com.weltabex.oa.repair.SheetApi

internal class PunchHistoryItemContent(
  private val items: List<PunchVisit>,
  private val expanded: MutableState<String?>,
  private val sheetApi: SheetApi,
  private val visitApi: VisitApi,
  private val refreshing: MutableState<Boolean>,
  private val sheetError: MutableState<String?>,
  private val revision: MutableIntState,
  private val context: Context,
  private val currentSheets: MutableState<List<RepairSheet>>,
) : LazyItemContent {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
  val visit = items[index]
  // Keyed on visit, so the toggle is rebuilt only when this row shows a different visit.
  val toggleHistory = remember(visit) { PunchHistoryVisitToggle(visit, expanded) }
  Card(
    modifier = Modifier.fillMaxWidth(),
    onClick = toggleHistory,
    content = { PunchHistoryCardContent(
      visit,
      sheetApi,
      visitApi,
      expanded,
      refreshing,
      sheetError,
      revision,
      context,
      currentSheets,
    )() },
  )
  }
}

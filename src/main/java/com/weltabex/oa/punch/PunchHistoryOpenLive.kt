/*
 * Opens a visit's repair sheet link, passing sheetError along to openSheetLink.
 */
package com.weltabex.oa.punch

import android.content.Context
import androidx.compose.runtime.MutableState
import com.weltabex.oa.repair.RepairSheet

internal class PunchHistoryOpenLive(
  private val live: RepairSheet?,
  private val reference: PunchSheetReference,
  private val context: Context,
  private val sheetError: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // The live sheet's URL is used when present, otherwise the stored reference's.
    openSheetLink(context, sheetError, live?.shareUrl ?: reference.shareUrl)
  }
}

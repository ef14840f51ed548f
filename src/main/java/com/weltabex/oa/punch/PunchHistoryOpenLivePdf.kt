/*
 * Builds the PDF variant of a visit's sheet link and opens it.
 */
package com.weltabex.oa.punch

import android.content.Context
import androidx.compose.runtime.MutableState
import com.weltabex.oa.repair.RepairSheet

// Opens the sheet's share link in its PDF form.
internal class PunchHistoryOpenLivePdf(
  private val live: RepairSheet?,
  private val reference: PunchSheetReference,
  private val context: Context,
  private val sheetError: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Takes the live sheet's URL over the reference's, then appends the pdf flag; for example,
    // ...?id=7 becomes ...?id=7&pdf=1.
    openSheetLink(context, sheetError, "${live?.shareUrl ?: reference.shareUrl}&pdf=1")
  }
}

/*
 * Renders one sheet row, tinting it by whether the sheet's id is selected and handing the row body
 * to SheetRowContent along with the selection, submitting flag and photo states. Selection is
 * worked out once here and passed down as a plain boolean.
 */
package com.weltabex.oa.punch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.weltabex.oa.repair.RepairSheet

/**
 * Row content for one sheet. The background switches to secondaryContainer while the sheet's id is
 * in selectedSheetIds, so changing that list recolors the row.
 */
internal class PunchSheetItem(
    private val items: List<RepairSheet>,
    private val selectedSheetIds: MutableState<ArrayList<String>>,
    private val submitting: MutableState<Boolean>,
    private val photo: MutableState<PunchPhoto?>,
) : LazyItemContent {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val sheet = items[index]
        // Compose sees only a new value assigned to selectedSheetIds; adding to the ArrayList in
        // place does not recolor the row.
        val selected = selectedSheetIds.value.contains(sheet.id)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
        ) { SheetRowContent(selectedSheetIds, selected, sheet, submitting, photo) }
    }
}

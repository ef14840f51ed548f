/*
 * Renders one repair sheet as a row with a checkbox, a heading that joins the project and
 * elevator, and the cause. A click on the row and a change of the checkbox each run a handler
 * built from the same state holders. Both controls are disabled while submitting holds true. The
 * handlers are remembered and rebuilt only when selectedSheetIds, selected or sheet changes.
 */
package com.weltabex.oa.punch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.weltabex.oa.repair.RepairSheet

@Composable
internal fun SheetRowContent(
    selectedSheetIds: MutableState<ArrayList<String>>,
    selected: Boolean,
    sheet: RepairSheet,
    submitting: MutableState<Boolean>,
    photo: MutableState<PunchPhoto?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = !submitting.value,
                onClick = remember(selectedSheetIds, selected, sheet) {
                    PunchSheetToggleAction(
                        selected = selected,
                        sheet = sheet,
                        submitting = submitting,
                        selectedSheetIds = selectedSheetIds,
                        photo = photo,
                    )
                },
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checked state comes from the selected parameter, so the box redraws only when the
        // caller passes a new value.
        Checkbox(
            checked = selected,
            onCheckedChange = remember(selectedSheetIds, selected, sheet) {
                PunchSheetSwitch(
                    selected = selected,
                    sheet = sheet,
                    submitting = submitting,
                    selectedSheetIds = selectedSheetIds,
                    photo = photo,
                )
            },
            enabled = !submitting.value,
        )
        // Weight 1f gives the text column the width left after the checkbox, so long text is cut
        // with an ellipsis instead of widening the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The heading joins project and elevator with a full-width dash and is cut to one
            // line.
            Text(
                "${sheet.project}－${sheet.elevator}",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The cause may take up to two lines before it ends in an ellipsis.
            Text(
                sheet.cause,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

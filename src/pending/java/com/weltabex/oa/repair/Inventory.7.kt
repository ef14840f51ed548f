package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import kotlinx.coroutines.CoroutineScope

// Builds the rows of the inventory form's list; which rows appear depends on the form kind.
fun LazyListScope.inventoryFormItems(
    kind: String,
    data: InventoryData,
    selected: JSONArray,
    filterRecipient: MutableState<String>,
    submitting: MutableState<Boolean>,
    showUntaken: MutableState<Boolean>,
    filterSerial: MutableState<String>,
    note: MutableState<String>,
    receiveLocationFilter: MutableState<String>,
    receiveUnit: MutableState<String>,
    search: MutableState<String>,
    quantity: MutableState<String>,
    price: MutableState<String>,
    selectionTick: MutableState<Int>,
    error: MutableState<String?>,
    remark: MutableState<String>,
    needWatermark: MutableState<Boolean>,
    watermarkSource: MutableState<InventorySource?>,
    scope: CoroutineScope,
    repo: InventorySource,
    onDone: () -> Unit,
    userName: String,
) {
    if (kind == "loss") {
        item { LossStockRow(data, filterRecipient, submitting) }
    }
    if (kind == "receive") {
        item {
            ReceiveRow(
                untakenOnly = showUntaken,
                location = filterSerial,
                submitting = submitting
            )
        }
    }
    // The note, location and unit fields replace the search list only for "receive" with the
    // second chip chosen. Every other kind always gets the search list, whatever showUntaken
    // holds.
    if (showUntaken.value && kind == "receive") {
        item { NoteRow(note, submitting) }
        item { LocationRow(receiveLocationFilter, submitting) }
        item { ReceiveUnitRow(receiveUnit, submitting) }
    } else {
        item { SearchRow(search, submitting) }
        val items = data.parts.filter { item ->
            search.value.isBlank() || item.title.contains(search.value, ignoreCase = true)
        }
        // Shown when data.parts is empty or no title contains the search text (case ignored). A
        // blank search keeps every part.
        if (items.isEmpty()) item { EmptyPlaceholder() }
        // Compose requires keys that are unique within the list, so inventoryItemKey must give
        // each part a distinct key, or the list throws.
        items(items, key = ::inventoryItemKey) { item ->
            InventoryItemRow(
                item = item,
                selected = filterSerial,
                submitting = submitting
            )
        }
    }
    item { QuantityRow(quantity, submitting) }
    if (kind == "receive") {
        item { ReceiveActionRow(price, submitting) }
    }
    // "loss" gets no ActionRow.
    if (kind != "loss") {
        item {
            ActionRow(quantity, showUntaken, note, filterSerial, selected, receiveLocationFilter, receiveUnit, kind, price, selectionTick, error, submitting)
        }
    }
    // The selection rows appear only while selected holds at least one element.
    if (selected.length() > 0) {
        item { ArrayRows(selected, data, selectionTick, submitting) }
    }
    item { FooterNote(remark, submitting, kind) }
    // The watermark row appears only while error is non-null.
    error.value?.let { message ->
        item { FooterWatermark(message) }
    }
    item {
        FooterActions(kind, remark, filterSerial, quantity, filterRecipient, selected, needWatermark, watermarkSource, scope, repo, onDone, submitting, error, userName)
    }
}

@Composable
private fun LossStockRow(data: InventoryData, filterRecipient: MutableState<String>, submitting: MutableState<Boolean>) {
        // The blank-key entry comes first, so an empty filterRecipient matches it.
        val params = listOf("" to "仓库") + data.employees

        val value =filterRecipient.value
    StockDropdown("扣减位置", params, value, {filterRecipient.value = it }, !submitting.value)
}

@Composable
private fun ReceiveRow(untakenOnly: MutableState<Boolean>, location: MutableState<String>, submitting: MutableState<Boolean>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
FilterChip(
    selected = !untakenOnly.value,
    onClick = { untakenOnly.value = false },
    label = {
Text("全部" )
    },
    enabled = !submitting.value)
// Choosing this chip also clears filterSerial.
FilterChip(
    selected =  untakenOnly.value,
    onClick = { untakenOnly.value = true
        location.value=""
        }, label = {
Text("已收")
    },
    enabled = !submitting.value)

    }

}

@Composable
private fun NoteRow(note: MutableState<String>, submitting: MutableState<Boolean>) {
    // True while not submitting, so the field is editable only then.
    val isLocked = !submitting.value
    val value = note.value
         OutlinedTextField(
            value =value,
             onValueChange = { note.value = it.take(160) },
            modifier = Modifier.fillMaxWidth(),
             enabled = isLocked,
             label = { Text("名称") },
             singleLine = true)
}

@Composable
private fun EmptyPlaceholder() {
    Text("暂无")
}

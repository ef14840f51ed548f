package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONArray

// Trailing items of the inventory form: the current list of parts with their
// remove buttons, the notes field, the error line and the submit button.
// Uses stockQty(value: String): String, declared elsewhere in this file.
private fun LazyListScope.inventoryFormTail(
    mode: String,
    label: String,
    data: InventoryData,
    usedItems: JSONArray,
    usedItemsJson: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>,
    error: String?,
    onSubmit: () -> Unit,
) {
    item {
        Text("本次清单 · ${usedItems.length()}项", style = MaterialTheme.typography.titleMedium)
        for (index in 0 until usedItems.length()) {
            val row = usedItems.getJSONObject(index)
            // Rows are matched by part_id; a row with no match in data.parts falls back to its
            // stored name, and optString gives an empty string when a key is absent.
            val part = data.parts.firstOrNull { it.id == row.optString("part_id") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val title = part?.title ?: row.optString("name")
                // getString throws if a row has no quantity, unlike the optString lookups above.
                Text("$title × ${stockQty(row.getString("quantity"))}", modifier = Modifier.weight(1f))
                // Removing rewrites the stored JSON so the list recomposes
                TextButton(
                    onClick = {
                        usedItems.remove(index)
                        usedItemsJson.value = usedItems.toString()
                    },
                    enabled = !busy.value
                ) { Text("删除") }
            }
        }
    }
    item {
        // Input is cut to 500 characters on every edit, so pasted text beyond that is dropped. In
        // loss mode the field asks for a reason.
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text(if (mode == "loss") "损耗原因" else "备注（可选）") },
            minLines = 2
        )
    }
    // The error line is added only while an error is present.
    error?.let { message ->
        item { Text(message, color = MaterialTheme.colorScheme.error) }
    }
    item {
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth().testTag("inventory-submit"),
            enabled = !busy.value
        ) {
            // Every control is disabled while busy, so a second submit cannot start before the
            // first finishes.
            Text(if (busy.value) "正在提交…" else "确认$label")
        }
    }
}

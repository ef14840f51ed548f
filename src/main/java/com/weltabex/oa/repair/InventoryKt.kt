/*
 * Text fields and a submit button for an inventory entry form, each drawn as an item inside a lazy
 * list. Every field reads and writes its own MutableState<String> held by the caller, so typed
 * text survives recomposition and the caller can read it on submit. Each control is disabled while
 * the shared locked state is true.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
private fun LazyItemScope.remarkField(status: MutableState<String>, locked: MutableState<Boolean>) {
    OutlinedTextField(
        value = status.value,
        onValueChange = { status.value = it.take(160) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !locked.value,
        label = { Text("出入库摘要 *") },
        singleLine = true,
    )
}

@Composable
private fun LazyItemScope.codeField(mode: MutableState<String>, locked: MutableState<Boolean>) {
    OutlinedTextField(
        value = mode.value,
        onValueChange = { mode.value = it.take(20) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !locked.value,
        label = { Text("物资编号") },
        singleLine = true,
    )
}

@Composable
private fun LazyItemScope.nameField(unit: MutableState<String>, locked: MutableState<Boolean>) {
    OutlinedTextField(
        value = unit.value,
        onValueChange = { unit.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !locked.value,
        label = { Text("物资名称 *") },
        singleLine = true,
    )
}

// Stable key for the inventory item rows of the list.
private val inventoryItemKey: (InventoryItem) -> Any = { it.id }

@Composable
private fun LazyItemScope.quantityField(quantity: MutableState<String>, locked: MutableState<Boolean>) {
    OutlinedTextField(
        value = quantity.value,
        onValueChange = { quantity.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !locked.value,
        label = { Text("数量 *") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

@Composable
private fun LazyItemScope.priceField(price: MutableState<String>, locked: MutableState<Boolean>) {
    OutlinedTextField(
        value = price.value,
        onValueChange = { price.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !locked.value,
        label = { Text("单价") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

@Composable
private fun LazyItemScope.submitRow(
    mode: String,
    locked: MutableState<Boolean>,
    confirm: () -> Unit,
) {
    OutlinedButton(
        onClick = confirm,
        enabled = !locked.value,
    ) {
        Icon(Icons.Default.Add, null)
        // Only a mode exactly equal to "receive" gets the first label; any other value, including
        // an empty string, gets the second.
        Text("加入本次${if (mode == "receive") "入库" else "领用"}")
    }
}

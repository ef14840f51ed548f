package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun emptyInventoryText(canBuy: Boolean): @Composable LazyItemScope.() -> Unit = {
    Text(
        if (canBuy) "暂无配件，可通过购买入库建立库存。"
        else "暂无持有配件，可先领用；使用时在维修单登记实际用量。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private fun inventoryItemKey(item: InventoryItem) = item.id

private fun inventoryHolderKey(holder: InventoryHolder) = holder.employeeId + holder.partId

private fun inventoryLogKey(log: InventoryLog) = log.id

private fun inventoryActionItem(
    scope: CoroutineScope,
    source: InventorySource,
    inputState: MutableState<Boolean>,
    index: Int,
    pendingState: MutableState<Boolean>,
    dialogState: MutableState<Boolean>,
    listState: MutableState<Boolean>,
    sheetState: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    TextButton(
        onClick = {
            scope.launch {
                // The button is disabled while pendingState is true, which stops repeat taps
                // during a load.
                refreshInventory(
                    source,
                    index,
                    pendingState,
                    inputState,
                    dialogState,
                    listState,
                    sheetState,
                )
            }
        },
        enabled = !pendingState.value,
        content = { Text("加载更多") },
    )
}

@Composable
internal fun StockDropdown(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
) {
    // Menu starts closed and keeps its open state across recompositions.
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            // Shows the text of the first option whose value equals selected. Falls back to "请选择"
            // when nothing matches, including when options is empty.
            val text = options.firstOrNull { it.first == selected }?.second ?: "请选择"
            // Weight makes the label take the leftover width and cut off with an ellipsis on one
            // line, so the arrow after it always stays visible.
            Text(
                "$label：$text",
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text("⌄")
        }
        // Height is capped at 320dp so a long option list scrolls instead of covering the screen.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.heightIn(max = 320.dp),
        ) {
            // Each pair is (value, shown text). onSelect gets the value, then the menu closes.
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        onSelect(value)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

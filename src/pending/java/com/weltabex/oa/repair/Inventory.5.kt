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

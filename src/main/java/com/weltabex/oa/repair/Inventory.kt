package com.weltabex.oa.repair

import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.math.BigDecimal

// Stock movement kinds and their display labels.
val stockKinds = mapOf("receive" to "入库", "issue" to "领用", "use" to "维修使用", "loss" to "损耗调整")

/**
 * Drops trailing zeros without scientific notation, so "2.500" shows as "2.5" and "1000" stays
 * "1000". Text that is not a number is returned unchanged.
 */
fun stockQty(value: String) =
    value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: value

// Positive, at most three decimal places, and no larger than 999999999.
fun validStockQty(value: String): Boolean {
    // Scale is checked before trailing zeros are stripped, so "1.5000" is rejected.
    val quantity = value.toBigDecimalOrNull() ?: return false
    return quantity > java.math.BigDecimal.ZERO &&
        quantity.scale() <= 3 && quantity <= java.math.BigDecimal("999999999")
}

@Composable
fun InventoryTabs(selected: Int, management: Boolean, onSelect: (Int) -> Unit) {
    TabRow(selectedTabIndex = selected) {
        // Index 0 is always the repair-order tab.
        listOf("维修单", if (management) "配件管理" else "我的配件").forEachIndexed { index, title ->
            Tab(selected = index == selected, onClick = remember(onSelect, index) { { onSelect(index) } }, text = { Text(title) })
        }
    }
}

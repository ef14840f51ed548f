package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun sheetsTitleRow(
    onAction: (() -> Unit)?,
    viewModeLabel: String,
    today: ManagementWeek,
    onViewModeChange: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            AdminTitle(
                "维修",
                if (viewModeLabel == today.today) "今天" else viewModeLabel,
                onViewModeChange,
            )
        }
        // Without an action, no send button is shown.
        if (onAction != null) {
            IconButton(onClick = onAction) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "提交当周给总部", tint = LiftTheme.accent)
            }
        }
    }
}

@Composable
private fun weekView(selectedKey: String, week: ManagementWeek, onSelect: (String) -> Unit) {
    // Several sheets on one day collapse into a single entry.
    val indices = week.sheets.map { dayText(it.createdAt) }.toSet()
    AdminWeek(selectedKey, indices, false, onSelect, onSelect)
}

// Saved filter value in the stats state: 0 = none, 1 = unresolved, 3 = awaiting signature.
private enum class SheetStatsMode(val index: Int) {
    All(0), Unresolved(1), Unsigned(3);

    companion object {
        /**
         * Any saved value other than 1 or 3, including 2, reads as All.
         */
        fun from(saved: Int): SheetStatsMode {
            return when (saved) {
                1 -> Unresolved
                3 -> Unsigned
                else -> All
            }
        }
    }
}

private fun readStatsMode(state: MutableIntState): SheetStatsMode {
    return SheetStatsMode.from(state.intValue)
}

@Composable
private fun dayStatsItem(sheets: List<ManagementSheet>, statsMode: MutableIntState) {
    val unresolved = sheets.count { it.sheet.outcome == "unresolved" }
    val unsigned = sheets.count { it.sheet.signedAt == null }
    val items = listOf(
        Triple("当日维修单", sheets.size.toString(), "张"),
        Triple("未解决", unresolved.toString(), "张"),
        Triple("待物业签字", unsigned.toString(), "张"),
    )
    // Saved values 1 and 3 become tile positions 1 and 2 in the list above. All gives -1, so the
    // total tile at 0 is never highlighted.
    val selected = when (readStatsMode(statsMode)) {
        SheetStatsMode.Unresolved -> 1
        SheetStatsMode.Unsigned -> 2
        else       -> -1
    }
    // The lambda is keyed on the state holder, so it is rebuilt only when a different holder is
    // passed.
    val onSelect = remember(statsMode) {
        { index: Int ->
            statsMode.intValue = when (index) {
                1 -> SheetStatsMode.Unresolved.index
                2 -> SheetStatsMode.Unsigned.index
                else -> SheetStatsMode.All.index
            }
        }
    }
    AdminStats(items, selected, onSelect)
}

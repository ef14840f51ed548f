/*
 * Turns an index into a lazy-list item that wraps the list value of that map entry in AdminCard,
 * ignoring the key.
 */
package com.weltabex.oa.management

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.repair.outcomes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private fun ManagementSheetsItemContent(
    items: List<Any?>,
    onOpen: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { idx: Int ->
    val (_, apps) = items[idx] as Map.Entry<*, *>
    AdminCard { ManagementSheetsCardContent(apps as List<*>, onOpen) }
}

// One project's sheets: the project over a row per sheet with its outcome and signature state.
@Composable
internal fun ColumnScope.ManagementSheetsCardContent(list: List<*>, onOpen: (String) -> Unit) {
    val sheets = list.filterIsInstance<ManagementSheet>()
    Text(sheets.firstOrNull()?.sheet?.project.orEmpty(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    sheets.forEach { row ->
        HorizontalDivider(color = adminLine)
        Row(
            Modifier.fillMaxWidth().clickable(onClick = remember(onOpen, row) { OpenRepairSheetAction(onOpen, row.sheet) }).padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(row.sheet.elevator, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("${row.sheet.engineer} · ${dayText(row.createdAt, "HH:mm")} · ${row.sheet.cause}", color = adminMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            AdminBadge(outcomes[row.sheet.outcome] ?: row.sheet.outcome, row.sheet.outcome)
            if (row.sheet.signedAt == null) AdminBadge("待签字", "warning")
        }
    }
}

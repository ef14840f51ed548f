/*
 * Renders one attendance card body: a header showing the first visit's project and region plus an
 * on-site headcount, then one AttendanceRow per visit, each of which calls onOpen with its visit
 * id.
 */
package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.AttendanceCardContent(
    rows: List<ManagementVisit>,
    date: String,
    onOpen: (String) -> Unit,
) {
    // rows.first() throws on an empty list, so callers must pass at least one visit; the header
    // shows only this row's project and region.
    val first = rows.first()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        Icon(Icons.Default.Apartment, null, tint = adminTeal, modifier = Modifier.size(27.dp))
        Column(Modifier.weight(1f)) {
            Text(first.visit.project.name, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            Text(first.region.ifBlank { "其他工作" }, color = adminMuted, fontSize = 10.sp)
        }
        // Counts distinct employees, not visits: three visits in progress on date from two
        // employees give 2.
        val onSite = rows.filter { it.inProgress(date) }.map { it.employeeId }.distinct().size
        if (onSite > 0) AdminBadge("$onSite 人在场") else Text("已离场", color = adminMuted, fontSize = 10.sp)
    }
    Spacer(Modifier.height(10.dp))
    HorizontalDivider(color = adminLine)
    // remember is keyed on onOpen and visit, so each row's click lambda is rebuilt only when
    // either changes.
    rows.forEachIndexed { index, visit ->
        AttendanceRow(visit, date, false, remember(onOpen, visit) {
            { onOpen(visit.visit.id) }
        })
        // Dividers go only between rows; the header divider above covers the top edge.
        if (index < rows.lastIndex) HorizontalDivider(color = adminLine)
    }
}

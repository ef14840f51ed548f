/*
 * Renders one person's attendance card for a day: a header with avatar, name and on-site status
 * drawn from the grouped visits, then one row per visit whose tap passes that visit's id to
 * onOpen.
 */
package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AttendanceItemSection(
    item: Map.Entry<String, List<ManagementVisit>>,
    date: String,
    onOpen: (String) -> Unit,
) {
    AdminCard {
        // The entry's list must be non-empty, because first() throws on an empty list; the header
        // shows the first visit's actor.
        val first = item.value.first()
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            AdminAvatar(first.visit.actor)
            Text(first.visit.actor, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // On-site badge while any of the day's visits is still in progress
            if (item.value.any { it.inProgress(date) }) AdminBadge("现场工作中") else Text("已离场", color = adminMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(9.dp))
        // A divider goes before every row, so one also separates the header from the first visit.
        item.value.forEach {
            HorizontalDivider(color = adminLine)
            AttendanceRow(it, date, true) { onOpen(it.visit.id) }
        }
    }
}

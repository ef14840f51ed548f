/*
 * Renders one notice as a row with an unread dot, a title filling the free width and a timestamp,
 * then a gap and a summary of up to three lines. As a ColumnScope extension, it relies on the
 * caller's column to stack the row, gap and summary vertically.
 */
package com.weltabex.oa.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.NoticeSummary(
    notice: ManagementNotice,
    readIds: MutableState<Set<String>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Unread marker
        if (notice.id !in readIds.value) {
            Box(Modifier.size(6.dp).background(adminTeal, CircleShape))
        }
        // The spacer sits outside the if, so read notices keep the 7 dp gap but lose the 6 dp dot,
        // moving the title 6 dp left.
        Spacer(Modifier.width(7.dp))
        Text(
            text = notice.title,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = dayText(notice.time, "MM-dd HH:mm"),
            color = adminMuted,
            fontSize = 10.sp,
        )
    }
    Spacer(Modifier.height(8.dp))
    Text(
        text = notice.summary,
        color = adminMuted,
        fontSize = 12.sp,
        lineHeight = 20.sp,
        maxLines = 3,
    )
}

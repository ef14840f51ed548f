package com.weltabex.oa.repair

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltabex.oa.punch.punchTime
import com.weltabex.oa.ui.theme.BeonOrange
import com.weltabex.oa.ui.theme.BeonTeal

// The event row: its time, actor and role line, title, detail,
// reason and result texts, the attachment strip and the optional part button.
@Composable
private fun EventRow(event: RepairEvent, onPart: ((String) -> Unit)?, onPreview: (RepairAttachment) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "${punchTime(event.time, "MM-dd HH:mm")} · ${event.actor} / ${event.role}",
            color = BeonTeal,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(event.title, fontWeight = FontWeight.Bold)
        Text(event.detail, style = MaterialTheme.typography.bodyMedium)
        // A blank reason or result skips its line entirely, so no empty label is shown.
        if (event.reason.isNotBlank()) Text("判断 / 原因：${event.reason}", style = MaterialTheme.typography.bodySmall)
        if (event.result.isNotBlank()) Text("处理结果：${event.result}", style = MaterialTheme.typography.bodySmall)
        if (event.attachments.isNotEmpty()) {
            // The attachment strip scrolls sideways, so any number of images fits in one row.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                event.attachments.forEach { attachment ->
                    Column(
                        modifier = Modifier.width(96.dp).clickable { onPreview(attachment) },
                        verticalArrangement = Arrangement.Top,
                    ) {
                        EvidenceImage(attachment.path, modifier = Modifier.size(96.dp))
                        Text(attachment.title, style = MaterialTheme.typography.labelSmall)
                        // Demo attachments get an orange tag so they stand apart from real
                        // evidence.
                        if (attachment.demo) Text("演示素材", color = BeonOrange, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // The part button needs both a handler and a part id. Passing null for onPart hides it
        // even when the event names a part.
        if (onPart != null) {
            event.partId?.let { partId ->
                TextButton(onClick = { onPart(partId) }) { Text("查看备件") }
            }
        }
        HorizontalDivider()
    }
}

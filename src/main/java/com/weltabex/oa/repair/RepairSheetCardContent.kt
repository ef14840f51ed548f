/*
 * Shows one repair sheet as a full-width clickable card with a project and elevator title, a
 * signing-status chip, the cause, the arrival time with the engineer, and an outcome line. Whether
 * signedAt is null is the single signed or unsigned test, and it decides the chip colour, the chip
 * label and the trailing PDF note.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.weltabex.oa.punch.punchTime

@Composable
internal fun RepairSheetCard(sheet: RepairSheet, onClick: () -> Unit) {
    // A tap anywhere on the card goes to onClick, and the card holds no state of its own.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "${sheet.project} · ${sheet.elevator}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Unsigned sheets use the tertiary container colour with 待签字, and signed ones use the
            // primary container colour with 已签字.
            Surface(
                shape = MaterialTheme.shapes.small,
                color = if (sheet.signedAt == null) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.primaryContainer,
            ) {
                Text(
                    if (sheet.signedAt == null) "待签字" else "已签字",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // A long cause stops at two lines and ends with an ellipsis.
            Text(sheet.cause, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The arrival time is passed to punchTime with an MM-dd HH:mm pattern and then joined
            // to the engineer's name.
            Text(
                "${punchTime(sheet.arrivedAt, "MM-dd HH:mm")} · ${sheet.engineer}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The PDF note is appended only once the sheet is signed; an unknown outcome code shows
            // as it is, as management shows it.
            Text(
                "故障${outcomes[sheet.outcome] ?: sheet.outcome}${if (sheet.signedAt == null) "" else " · 可查看 PDF"}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/*
 * Renders one repair order as a tappable card in the order list, and a tap passes the order's id
 * to onOpen. The status line joins the fault status, the work status that displayWorkStatus
 * derives from the order and the punch visits, and the report time.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.punch.punchTime

/** One order in the list: number, place, fault and work status; a tap opens it. */
@Composable
fun RepairOrderItem(order: RepairOrder, onOpen: (String) -> Unit, visits: List<PunchVisit>) {
    Card(Modifier.fillMaxWidth().clickable { onOpen(order.id) }) {
        Column(Modifier.padding(16.dp)) {
            Text(order.number, style = MaterialTheme.typography.labelMedium)
            Text("${order.project.name} · ${order.elevator}", style = MaterialTheme.typography.titleMedium)
            Text(order.issue)
            // The visits list is used only for the work status here, and the report time is shown
            // as month-day and hour:minute.
            Text("${order.faultStatus} · ${displayWorkStatus(order, visits)} · ${punchTime(order.reportedAt, "MM-dd HH:mm")}")
        }
    }
}

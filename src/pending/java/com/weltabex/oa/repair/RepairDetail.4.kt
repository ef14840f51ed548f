package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltabex.oa.punch.punchTime
import com.weltabex.oa.ui.theme.beonTealDark

// Fault status, on-site status and the tasks still waiting on someone.
@Composable
private fun RepairStatusPanel(order: RepairOrder, records: List<RepairRecord>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("故障：${order.faultStatus}", color = beonTealDark, fontWeight = FontWeight.Bold)
        Text("现场：${displayWorkStatus(order, records)}", color = beonTealDark)
        Text("当前待处理", color = beonTealDark, style = MaterialTheme.typography.labelLarge)
        displayTasks(order, records).forEach { task ->
            Text(
                "${task.owner}（${task.role}）：${task.action}",
                color = beonTealDark,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The placeholder shows only when displayTasks gives an empty list for the same order and
        // records.
        if (displayTasks(order, records).isEmpty()) {
            Text("暂无待处理事项", color = beonTealDark)
        }
    }
}

// Manager opinion, with a placeholder while none has been given.
@Composable
private fun ManagerOpinionItem(order: RepairOrder) {
    Text("经理处理意见", fontWeight = FontWeight.Bold)
    // ifBlank also treats a whitespace-only opinion as missing, so the placeholder replaces it.
    Text(
        order.managerOpinion.ifBlank { "等待经理确认处理意见。" },
        style = MaterialTheme.typography.bodyMedium
    )
}

// Chips that switch between the workflow, parts and attachments sections.
@Composable
private fun RepairSectionTabs(
    order: RepairOrder,
    attachments: List<RepairAttachment>,
    selectedTab: MutableState<Int>
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The list position is the tab value: 0 is workflow, 1 is parts, 2 is attachments. Each
        // chip takes weight 1, so the three share the row width equally.
        listOf("工作流", "配件 ${order.parts.size}", "附件 ${attachments.size}").forEachIndexed { index, label ->
            FilterChip(
                selected = selectedTab.value == index,
                onClick = { selectedTab.value = index },
                label = { Text(label) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Source, reporter and report time; the link button shows only when a linked record exists.
@Composable
private fun RepairSourceInfo(
    order: RepairOrder,
    linkedRecord: String?,
    onOpenLinked: () -> Unit,
    linkLabel: @Composable RowScope.() -> Unit
) {
    Text("报修来源：${order.source}", style = MaterialTheme.typography.bodySmall)
    Text("报修人：${order.reporter} · 录入人：${order.recordedBy}", style = MaterialTheme.typography.bodySmall)
    Text("报修时间：${punchTime(order.reportedAt)}", style = MaterialTheme.typography.bodySmall)
    // Only null hides the button; an empty string still shows it.
    if (linkedRecord != null) {
        // The caller supplies the button content, drawn in the button's RowScope.
        TextButton(onClick = onOpenLinked, content = linkLabel)
    }
}

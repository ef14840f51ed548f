package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltabex.oa.ui.theme.beonTeal

@Composable
private fun PartDetail(
    request: PartRequest,
    list: List<RepairEvent>,
    onDismiss: () -> Unit,
    onPreview: (RepairAttachment) -> Unit
) {
    // Skipping the partial state opens the sheet straight to full height instead of a half-height
    // stop.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text("配件申请", style = MaterialTheme.typography.titleLarge)
                Text(request.number)
                Text("${request.name} · ${request.quantity} 件", fontWeight = FontWeight.Bold)
                // Empty or whitespace-only model shows the placeholder, not a blank value.
                Text("型号：${request.model.ifBlank { "待经理确认" }}")
                Text("需求原因：${request.purpose}")
                Text("${request.status} · 待 ${request.owner}", color = beonTeal)
                Text(request.nextAction)
                // A null classification shows the pending label.
                Text("经理分类：${request.classification ?: "待审核"} · 当前版本 ${request.revision}")
                Text("工人查看需求和进度，定价与审批由对应管理角色处理。", style = MaterialTheme.typography.bodySmall)
            }
            // Keys must be unique within the list, since Compose rejects duplicate keys at
            // runtime; keying by event id also keeps each row's state with its event when the list
            // changes.
            items(list, key = { it.id }) { event -> EventItem(event, onPreview) }
            item {
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}

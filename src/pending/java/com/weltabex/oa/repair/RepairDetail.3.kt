package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltabex.oa.ui.theme.beonTeal
import com.weltabex.oa.ui.theme.beonTealSoft
import kotlinx.coroutines.CoroutineScope

// Scrollable body of the RepairDetail screen: the repair header, the action panel, the status
// and tab rows, then the selected tab's timeline, parts list or attachments grouped by category.
@Composable
fun RepairDetailBody(
    listState: LazyListState,
    bannerNote: String?,
    order: RepairOrder,
    partNames: List<String>,
    attachments: List<RepairAttachment>,
    tab: MutableState<Int>,
    timelineNote: String?,
    timelineExpanded: MutableState<Boolean>,
    statusNote: String?,
    events: List<RepairEvent>,
    scope: CoroutineScope,
    userNames: Map<String, String>,
    canAddPart: Boolean,
    syncNote: String?,
    partAddDialog: MutableState<Boolean>,
    partSelection: MutableState<Boolean>,
    attachmentSelection: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // The block is rebuilt only when a key changes. MutableState keys compare by holder, not
    // value, so their values are read when the block runs rather than captured here.
    val listContent: LazyListScope.() -> Unit = remember(
        bannerNote, order, events, attachments, tab, timelineNote, timelineExpanded,
        statusNote, partNames, scope, listState, userNames, canAddPart,
        syncNote, partAddDialog,
    ) {
        {
            item {
                if (bannerNote != null) {
                    Text(bannerNote, color = beonTeal, style = MaterialTheme.typography.labelLarge)
                }
                Text(
                    "${order.project.name} · ${order.elevator}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The suggestion shows only while no assignee is set and a non-blank suggestion
                // exists.
                if (order.assigneeId.isBlank() && order.suggestedAssignee.isNotBlank()) {
                    Text(
                        "建议负责人：${order.suggestedAssignee}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(order.issue, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${order.number} · 负责：${order.assignee}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    when {
                        order.remote -> "已同步后台 · 处理记录持续留痕"
                        order.demo -> "演示工单 / 照片为复用素材；新增资料本机保存。"
                        else -> "本机工单，尚未同步后台。"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            item {
                Surface(shape = RoundedCornerShape(12.dp), color = beonTealSoft) {
                    RepairDetailPanelContent(order, partNames)
                }
            }
            item {
                RepairStatusItem(order)
            }
            item {
                RepairTabRow(order, attachments, tab)
            }
            // Any value other than 0, 1 or 2 adds no rows below the tab row.
            when (selectedTab(tab)) {
                0 -> {
                    item {
                        TimelineHeader(
                            order, timelineNote, timelineExpanded,
                            statusNote, events, scope, listState,
                        )
                    }
                    // Row keys must be unique within the list, because LazyColumn rejects a
                    // repeated key. Only one tab's rows exist at a time, so ids only need to be
                    // unique within that tab.
                    items(
                        items = timelineItems(events),
                        key = { it.id },
                    ) { item ->
                        RepairTimelineBlock(
                            item, userNames[item.id],
                            expanded = timelineExpanded.value,
                            onExpandedChange = { timelineExpanded.value = it },
                            onViewPart = { partSelection.value = true },
                            onViewAttachment = { attachmentSelection.value = true },
                        )
                    }
                }
                1 -> {
                    item { PartsSectionHeader() }
                    // The placeholder is added only for an empty list, and items() then adds
                    // nothing, so it is the only row under the header.
                    if (order.parts.isEmpty()) {
                        item {
                            EmptyPartsItem(canAddPart, order, syncNote, partAddDialog)
                        }
                    }
                    items(
                        items = order.parts,
                        key = { it.id },
                    ) { request ->
                        PartRequestTile(request) { partSelection.value = true }
                    }
                }
                2 -> {
                    // With no attachments, groupBy yields no groups, so this placeholder is the
                    // tab's only row.
                    if (attachments.isEmpty()) {
                        item { AttachmentsEmptyPlaceholder() }
                    }
                    // groupBy keeps categories in first-appearance order and files in their
                    // original order. Every attachment lands in exactly one group, so ids unique
                    // in the list stay unique as row keys.
                    attachments.groupBy { it.category }.forEach { (category, files) ->
                        item {
                            AttachmentGroupHeader(category, files)
                        }
                        items(
                            items = files,
                            key = { it.id },
                        ) { item ->
                            RepairAttachmentTile(item) {
                                attachmentSelection.value = true
                            }
                        }
                    }
                }
            }
        }
    }
    // The outer padding comes from the caller. contentPadding adds 20dp inside it, and that inner
    // space scrolls with the items.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = listContent,
    )
}

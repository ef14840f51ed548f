/*
 * Renders one timeline entry of a lazy list by index. An entry without a batch id shows its event
 * as a plain row, while a batched entry becomes a clickable card whose click toggles the expanded
 * batch. The three mutable states are shared with the caller and hold the expanded batch id, the
 * selected part and the attachment being previewed.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class RepairDetailItemContent(
    private val items: List<TimelineItem>,
    private val groups: Map<String?, *>,
    private val expanded: MutableState<String?>,
    private val selectedPart: MutableState<String?>,
    private val preview: MutableState<RepairAttachment?>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") scope: LazyItemScope, index: Int) {
        val item = items[index]
        if (item.batchId == null) {
            EventRow(
                event = item.events.single(),
                onPart = remember { selectPartAction(selectedPart) },
                onPreview = remember { previewAction(preview) },
            )
        } else {
            val events = item.events
            // Only one batch can be expanded at a time, because expanded holds a single batch id.
            val batchIsExpanded = expanded.value == item.batchId
            val batchId = item.batchId
            // Batches are numbered by their position among the grouped keys, starting at 1
            val workNumber = groups.keys.indexOf(batchId) + 1
            Card(
                onClick = remember(expanded, batchIsExpanded, item) {
                    toggleBatchAction(batchIsExpanded, item, expanded)
                },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                content = batchCardContent(
                    events = events,
                    batchIsExpanded = batchIsExpanded,
                    workNumber = workNumber,
                    selectedPart = selectedPart,
                    preview = preview,
                ),
            )
        }
    }
}

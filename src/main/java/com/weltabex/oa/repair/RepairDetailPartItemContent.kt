/*
 * Renders one part request of a lazy list by index as a full-width card. Clicking the card runs an
 * action built from that request and the shared selected-part state.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier

internal class RepairDetailPartItemContent(
    private val items: List<PartRequest>,
    private val selectedPart: MutableState<String?>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") scope: LazyItemScope, index: Int) {
        val requestItem = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(requestItem) { partSelectAction(requestItem, selectedPart) },
            content = partCardContent(requestItem),
        )
    }
}

/*
 * Renders one lazy-list entry, picked by index, as a remote evidence image that fills the width
 * and is 200 dp high.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RepairSheetEvidenceItemAlt(
	private val items: List<Pair<String, String>>
) {
	@Composable
	fun LazyItemScope.invoke(index: Int) {
		// The index has to be below items.size, or the list access throws.
		val item = items[index]
		RemoteEvidenceImage(item.first, Modifier.fillMaxWidth().height(200.dp))
	}
}

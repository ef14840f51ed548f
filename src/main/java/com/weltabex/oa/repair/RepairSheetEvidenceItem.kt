/*
 * Draws the lazy-list entry at an index as a full-width remote evidence image, 200 dp tall, loaded
 * from the first string of its pair.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RepairSheetEvidenceItem(
	private val items: List<Pair<String, String>>
) {
	@Composable
	fun LazyItemScope.invoke(index: Int) {
		// The index must lie within items, or the lookup throws.
		val item = items[index]
		RemoteEvidenceImage(item.first, Modifier.fillMaxWidth().height(200.dp))
	}
}

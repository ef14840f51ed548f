package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item body for one attachment: image plus a Remove button. The index must be valid for
 * items.
 */
class RepairPhotoItem(private val items: List<*>, private val photosDelegate: MutableState<*>) {
  @Composable
  operator fun invoke(
    @Suppress("unused") it: LazyItemScope,
    index: Int,
  ) {
      // Throws ClassCastException if items holds anything other than RepairAttachment.
      val p = items[index] as RepairAttachment
      Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top,
      ) {
        EvidenceImage(p.path, Modifier.size(84.dp))
        // Keep the click action for as long as the attachment stays the same.
        // The action captures both the attachment and the photo list state, so Remove acts on
        // this exact entry.
        @Suppress("UNCHECKED_CAST")
        val onClick = remember(p) { { (photosDelegate as MutableState<List<RepairAttachment>>).value = (photosDelegate.value as List<RepairAttachment>).filterNot { it.id == p.id } } }
        TextButton(
            onClick = onClick,
            content = { Text("Remove") },
        )
      }
  }
}

/*
 * Shows one photo path from a lazy list as a 96 dp thumbnail with a ✕ button beside it,
 * top-aligned in a row.
 */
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
import com.weltabex.oa.punch.PunchThumbnail

@Composable
internal fun LazyItemScope.PhotoItem(
    idx: Int,
    items: List<String>,
    photos: MutableState<ArrayList<String>>,
    busy: MutableState<Boolean>,
) {
    // The path, not idx, goes to the click handler, so the action names this photo's path.
    val p = items[idx]
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        PunchThumbnail(
            path = p,
            modifier = Modifier.size(96.dp),
        )
        // The lambda is remembered on photos and p and is rebuilt only when either changes; busy
        // disables the button.
        TextButton(
            onClick = remember(photos, p) { photoTapAction(p, photos) },
            enabled = !busy.value,
            content = { Text("✕") },
        )
    }
}

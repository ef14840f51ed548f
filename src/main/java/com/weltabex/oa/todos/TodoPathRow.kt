/*
 * Draws the path at index i from items as a 90dp thumbnail next to a remove button. The button is
 * disabled while busy is true.
 */
package com.weltabex.oa.todos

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

internal class TodoPathRow(private val items: List<String>, private val photos: MutableState<ArrayList<String>>, private val busy: MutableState<Boolean>) {
    @Composable operator fun invoke(@Suppress("unused") scope: LazyItemScope, i: Int) {
        val s = items[i]
        Row(verticalAlignment = Alignment.CenterVertically) {
            PunchThumbnail(s, Modifier.size(90.dp))
            // Keying remember on photos and the path rebuilds the action only when either changes,
            // so a row reused for a different path gets a fresh action.
            TextButton(onClick = remember(photos, s) { RemovePhotoAction(s, photos) }, enabled = !busy.value) { Text("移除") }
        }
    }
}

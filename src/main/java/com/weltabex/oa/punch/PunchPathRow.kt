/*
 * Draws one attachment row per path in items: a 90 dp thumbnail that puts that path into
 * previewPath when clicked, and a text button that drops the path from attachments. Both states
 * belong to the caller, so these writes are how the row reports back, and nothing here reads them
 * during composition.
 */
package com.weltabex.oa.punch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PunchPathRow(
    private val items: List<String>,
    private val previewPath: MutableState<String?>,
    private val attachments: MutableState<List<String>>,
) : LazyItemContent {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Keyed on the path, so the same click handler object survives recompositions and is
            // rebuilt only when the row shows a different path.
            val openPreview = remember(item) {
                object : () -> Unit {
                    override fun invoke() {
                        previewPath.value = item
                    }
                }
            }
            PunchThumbnail(
                item,
                Modifier
                    .size(90.dp)
                    .clickable(onClick = openPreview),
            )
            // List minus removes only the first match, so [a, b, a] becomes [b, a].
            val removeAttachment = remember(item) {
                object : () -> Unit {
                    override fun invoke() {
                        // Takes this row's path out of the attachments.
                        attachments.value = attachments.value - item
                    }
                }
            }
            TextButton(onClick = removeAttachment) { removeAttachmentLabel() }
        }
    }
}

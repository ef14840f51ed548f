package com.weltabex.oa.todos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TodoPhotoItem(private val items: List<TodoPhoto>, private val state: TodoState, private val previewState: MutableState<String>) {
    @Composable operator fun invoke(@Suppress("unused") scope: LazyItemScope, i: Int) {
        val photo = items[i]
        // The click action is remembered per photo, so it is rebuilt only when the item at this
        // index changes.
        TodoImage(state.source, photo.url, Modifier.fillMaxWidth().height(220.dp), onClick = remember(photo) { PhotoPreviewAction(photo, previewState) })
    }
}

package com.weltabex.oa.todos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Draws the row at index; tapping it stores that row's id in selected. Index must lie within
 * items.
 */
internal class TodoScreenItemContent(
    private val items: List<TodoItem>,
    private val boss: Boolean,
    private val selected: MutableState<String?>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") scope: LazyItemScope, index: Int) {
        val row = items[index]
        TodoRow(row, boss) { selected.value = row.id }
    }
}

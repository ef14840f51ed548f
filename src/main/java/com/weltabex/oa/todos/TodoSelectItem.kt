/*
 * Returns an index-to-row lambda for a lazy list. Each row reads its value and label pair and
 * renders a full-width button. A tap passes the value to onSelect, then clears the shared expanded
 * flag.
 */
package com.weltabex.oa.todos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Row content for the option list: picks the option and closes the menu.
internal fun todoSelectItem(
    items: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (value, label) = items[index]
    TextButton(
        onClick = {
            onSelect(value)
            expanded.value = false
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("todo-option-$value"),
    ) {
        // Only the label is displayed; the value appears solely in the test tag.
        Text(label)
    }
}

/*
 * Option-click callback that first reports its id to onSelect, then collapses the menu by setting
 * expanded to false.
 */
package com.weltabex.oa.todos

import androidx.compose.runtime.MutableState

private class SelectOptionAction(
    private val onSelect: (String) -> Unit,
    private val id: String,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSelect(id)
        expanded.value = false
    }
}

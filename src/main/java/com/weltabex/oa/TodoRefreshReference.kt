/*
 * Turns a to-do state's refresh into a plain click callback for buttons.
 */
package com.weltabex.oa

import com.weltabex.oa.todos.TodoState

/** 将 TodoState.refresh 包装为 () -> Unit */
internal class TodoRefreshReference(private val state: TodoState) : () -> Unit {
    override fun invoke() {
        state.refresh()
    }
}

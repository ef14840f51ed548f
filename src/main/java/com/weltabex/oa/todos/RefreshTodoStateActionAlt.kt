package com.weltabex.oa.todos

/**
 * Callback that refreshes the given state each time it is invoked.
 */
private class RefreshTodoStateActionAlt(private val state: TodoState) : () -> Unit {
    override fun invoke() = state.refresh()
}

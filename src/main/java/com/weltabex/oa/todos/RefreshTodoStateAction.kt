package com.weltabex.oa.todos

/**
 * Callback that refreshes the given state each time it is invoked.
 */
internal class RefreshTodoStateAction(private val state: TodoState) : () -> Unit {
    override fun invoke() = state.refresh()
}

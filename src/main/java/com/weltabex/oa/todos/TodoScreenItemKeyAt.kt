/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.weltabex.oa.todos

private class TodoScreenItemKeyAt(
    private val key: (TodoItem) -> Any,
    private val items: List<TodoItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

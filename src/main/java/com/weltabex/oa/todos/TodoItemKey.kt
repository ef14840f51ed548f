/*
 * Adapts a per-item key lambda into a lookup by index into items.
 */
package com.weltabex.oa.todos

internal class TodoItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

/*
 * Adapts a per-item content-type lambda into a lookup by index.
 */
package com.weltabex.oa.todos

internal class TodoItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

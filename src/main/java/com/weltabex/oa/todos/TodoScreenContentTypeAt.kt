/*
 * Adapts a per-item content-type function to an index lookup over items; an out-of-range index
 * throws.
 */
package com.weltabex.oa.todos

private class TodoScreenContentTypeAt(
    private val contentType: (TodoItem) -> Any?,
    private val items: List<TodoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

/*
 * Adapts a per-item content-type function into an index lookup over items, so an out-of-range
 * index throws.
 */
package com.weltabex.oa.punch

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}

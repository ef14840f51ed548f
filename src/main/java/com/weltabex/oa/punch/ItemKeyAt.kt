/*
 * Adapts a per-item key function into an index lookup over items.
 */
package com.weltabex.oa.punch

private class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}

/*
 * Resolves an index to its item's key via the supplied function.
 */
package com.weltabex.oa.repair

internal class RepairDetailGroupItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}

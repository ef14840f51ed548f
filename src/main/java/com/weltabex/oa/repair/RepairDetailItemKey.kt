/*
 * Resolves an index to its timeline item's key via the supplied function.
 */
package com.weltabex.oa.repair

internal class RepairDetailItemKey(
    private val key: (TimelineItem) -> Any,
    private val items: List<TimelineItem>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}

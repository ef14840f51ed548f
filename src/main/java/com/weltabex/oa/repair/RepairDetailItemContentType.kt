/*
 * Resolves an index to its timeline item's content type via the supplied function.
 */
package com.weltabex.oa.repair

internal class RepairDetailItemContentType(
    private val contentType: (TimelineItem) -> Any?,
    private val items: List<TimelineItem>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

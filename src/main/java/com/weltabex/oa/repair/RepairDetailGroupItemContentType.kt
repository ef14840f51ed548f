/*
 * Resolves an index to its item's content type via the supplied function.
 */
package com.weltabex.oa.repair

internal class RepairDetailGroupItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

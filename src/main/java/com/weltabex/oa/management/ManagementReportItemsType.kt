/*
 * Turns a per-person content-type function into an index-based one by looking up the person in
 * items.
 */
package com.weltabex.oa.management

internal class ManagementReportItemsType(
    private val contentType: (ManagementPerson) -> Any?,
    private val items: List<ManagementPerson>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

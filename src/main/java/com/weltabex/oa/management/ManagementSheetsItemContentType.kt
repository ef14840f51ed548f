/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.weltabex.oa.management

private fun ManagementSheetsItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
) = { index: Int -> contentType(items[index]) }

/*
 * Gives every repair video the same null content type.
 */
package com.weltabex.oa.repair

internal object RepairSheetContentType : (RepairVideo) -> Any? {
    override fun invoke(item: RepairVideo): Any? {
        return null
    }
}

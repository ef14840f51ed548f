/*
 * Suspending access to repair sheets: list all, fetch one by id, or create one from a JSON payload
 * with attachments.
 */
package com.weltabex.oa.repair

import org.json.JSONObject

interface RepairSheetSource {
    suspend fun list(): List<RepairSheet>
    suspend fun detail(id: String): RepairSheet

    /** 创建一张维修表单。 */
    suspend fun create(payload: JSONObject, photos: List<RepairAttachment>): RepairSheet
}

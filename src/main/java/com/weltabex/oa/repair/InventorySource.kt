/*
 * Declares a suspending source for loading paged inventory data and submitting JSON actions.
 */
package com.weltabex.oa.repair

import org.json.JSONObject

interface InventorySource {
    suspend fun load(employeeId: String? = null, page: Int = 1): InventoryData
    suspend fun submit(action: String, data: JSONObject)
}

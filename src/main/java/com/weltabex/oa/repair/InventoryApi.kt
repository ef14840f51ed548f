/*
 * Fetches one page of inventory for the session's token and maps its JSON into InventoryData, and
 * posts inventory actions back. load builds the query, sends a GET through the shared AuthApi,
 * then turns the parts, holdings, movements and employees arrays into typed lists. submit sends
 * the given JSON body as a POST under the action's path.
 */
package com.weltabex.oa.repair

import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthSession
import org.json.JSONArray
import org.json.JSONObject

class InventoryApi(private val session: AuthSession) : InventorySource {
    private val api = AuthApi()

    override suspend fun load(employeeId: String?, page: Int): InventoryData {
        // A null employeeId adds no filter; "42" yields "&employee_id=42", so page 2 requests
        // "mobile/inventory?page=2&employee_id=42".
        val employeeQs = employeeId?.let { "&employee_id=$it" }.orEmpty()
        val json = api.request("mobile/inventory?page=$page$employeeQs", "GET", token = session.token)
        // A missing array reads as an empty list.
        fun array(name: String) = json.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        // getString and getInt fields are required, and org.json throws if one is missing;
        // optString fields fall back to empty text or "0". nextPage is null when the key is null
        // or absent.
        return InventoryData(
            parts = array("parts").map { InventoryItem(it.getString("id"), it.getString("name"), it.optString("model"), it.getString("unit"), it.getString("warehouseQuantity"), it.getString("heldQuantity"), it.optString("receivedQuantity", "0"), it.optString("issuedQuantity", "0")) },
            holders = array("holdings").map { InventoryHolder(it.getString("employeeId"), it.getString("employee"), it.getString("partId"), it.getString("part"), it.optString("model"), it.getString("unit"), it.getString("quantity")) },
            logs = array("movements").map { InventoryLog(it.getString("id"), it.getString("kind"), it.getString("quantity"), it.getString("part"), it.optString("model"), it.optString("unit"), it.optString("employee"), it.getString("actor"), it.optString("note"), it.getLong("time"), it.optString("project"), it.optString("elevator"), it.optString("sheetNumber")) },
            employees = array("employees").map { it.getString("id") to it.getString("name") },
            nextPage = if (json.isNull("nextPage")) null else json.getInt("nextPage")
        )
    }

    /**
     * The action string becomes the last path segment, and the result of the request is ignored.
     */
    override suspend fun submit(action: String, data: JSONObject) {
        api.request("mobile/inventory/$action", "POST", data, session.token)
    }
}

/*
 * Sends the payload as an action on the selected order, merges the returned order into screen
 * state, then clears form.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitRepairAction(
    api: RepairApi,
    selected: MutableState<RepairOrder?>,
    orders: MutableState<List<RepairOrder>>,
    mutationId: MutableState<String>,
    form: MutableState<String?>,
    payload: JSONObject,
) {
    // A null selection throws here, before any request.
    val order = selected.value!!
    val result = api.action(order, payload)
    liveRepairScreenChanged(selected, orders, mutationId, result)
    form.value = null
}

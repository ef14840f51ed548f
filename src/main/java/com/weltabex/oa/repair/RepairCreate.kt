/*
 * Creates the order through the API, and on success merges it into screen state, requests it by id
 * and leaves creating mode; the result is null on success or an error message.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitRepairCreate(
    api: RepairApi,
    order: RepairOrder,
    selected: MutableState<RepairOrder?>,
    orders: MutableState<List<RepairOrder>>,
    mutationId: MutableState<String>,
    requestedId: MutableState<String?>,
    creating: MutableState<Boolean>,
): String? =
    try {
        val created = api.create(order)
        liveRepairScreenChanged(selected, orders, mutationId, created)
        requestedId.value = created.id
        creating.value = false
        null
    } catch (exception: CancellationException) {
        // Rethrown so cancelling is never shown as a failed create.
        throw exception
    } catch (exception: Exception) {
        exception.message ?: "报修提交失败，请重试"
    }

/*
 * Sends the selected order, the edited order and the current mutation id to the API, then merges
 * the returned order into screen state; the result is null on success or an error message.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun updateRepairOrder(
    api: RepairApi,
    order: RepairOrder,
    selected: MutableState<RepairOrder?>,
    mutationId: MutableState<String>,
    orders: MutableState<List<RepairOrder>>,
): String? =
    try {
        // If nothing is selected, the exception is caught below and returned as a message.
        val previous = selected.value!!
        val clientMutationId = mutationId.value
        val updated = api.update(previous, order, clientMutationId)
        liveRepairScreenChanged(selected, orders, mutationId, updated)
        null
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        exception.message ?: "提交失败，请重试"
    }

package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState
import java.util.UUID

/**
 * LiveRepairScreen's changed() for the top-level submit helpers: shows the updated order,
 * replaces it in the list (re-appended, so a new order is added once) and starts a new
 * idempotency key.
 */
internal fun liveRepairScreenChanged(
    selected: MutableState<RepairOrder?>,
    orders: MutableState<List<RepairOrder>>,
    mutationId: MutableState<String>,
    order: RepairOrder,
) {
    selected.value = order
    orders.value = orders.value.filter { it.id != order.id } + order
    mutationId.value = UUID.randomUUID().toString()
}

/*
 * Backend stand-in (not the company's server): the repair orders (维修工单). Orders are kept per
 * store, seeded by BackendSeed.repairs; the list pages them, the detail reads one, create and the
 * actions change them, and the photos posted with them are kept and served back. canAct and
 * canManage are computed for the caller: the assigned worker acts on an order in processing,
 * managers and owners manage.
 */
package com.weltabex.oa.stubs

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

private const val PAGE = 20

private class RepairState(val orders: MutableList<JSONObject>, val photos: MutableMap<String, ByteArray> = ConcurrentHashMap())

private val states = WeakHashMap<BackendStore, RepairState>()

private val BackendStore.repairs: RepairState
    get() = synchronized(states) { states.getOrPut(this) { RepairState(BackendSeed.repairs().toMutableList()) } }

internal fun BackendServer.repairRoutes() {
    route("GET", "/api/v1/mobile/repairs/") { call ->
        val account = call.account
        val page = call.query["page"]?.toInt() ?: 1
        val orders = synchronized(store.repairs) { store.repairs.orders.toList() }
        val slice = orders.drop((page - 1) * PAGE).take(PAGE)
        JSONObject().put("orders", JSONArray(slice.map { view(it, account) }))
            .put("next_page", if (page * PAGE < orders.size) page + 1 else JSONObject.NULL)
    }
    route("GET", "/api/v1/mobile/repairs/([^/]+)/") { call ->
        JSONObject().put("order", view(order(call.groups[0]), call.account))
    }
    route("GET", "/api/v1/mobile/repair-photos/([^/]+)/") { call ->
        call.account
        BackendServer.Reply(200, store.repairs.photos[call.groups[0]] ?: throw BackendServer.Failure(404, "图片不存在"), "image/jpeg")
    }
}

private fun BackendServer.order(id: String): JSONObject =
    synchronized(store.repairs) { store.repairs.orders.firstOrNull { it.getString("id") == id } }
        ?: throw BackendServer.Failure(404, "工单不存在")

/** The stored order with the caller's rights. */
private fun view(order: JSONObject, account: Account): JSONObject = JSONObject(order.toString())
    .put("canAct", account.role == "worker" && order.getString("status") == "processing" && order.optString("assigneeId") == account.employeeId)
    .put("canManage", account.role == "manager" || account.role == "owner")

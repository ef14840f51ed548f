/*
 * Backend stand-in (not the company's server): parts inventory (配件). Parts with their warehouse
 * quantity, what each employee holds, and the movements, kept per store and seeded by
 * BackendSeed.inventoryParts. receive (managers and canManageInventory users) adds to the warehouse
 * or creates a part, issue moves warehouse stock to the caller, loss deducts from the warehouse or
 * an employee, and the parts used on a repair sheet come off its engineer's holdings (useParts).
 * Quantities are decimal text; a request_key already applied changes nothing.
 */
package com.weltabex.oa.stubs

import java.math.BigDecimal
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

private const val PAGE = 20

private class Stock {
    val parts = BackendSeed.inventoryParts().toMutableList()
    val held = HashMap<Pair<String, String>, BigDecimal>()
    val movements = mutableListOf<JSONObject>()
    val applied = mutableSetOf<String>()
}

private val stocks = WeakHashMap<BackendStore, Stock>()
private val BackendStore.stock: Stock get() = synchronized(stocks) { stocks.getOrPut(this) { Stock() } }

private fun text(value: BigDecimal) = value.stripTrailingZeros().toPlainString()

private fun qty(value: String): BigDecimal = value.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.scale() <= 3 && it <= BigDecimal("999999999") }
    ?: throw BackendServer.Failure(400, "数量必须大于零，最多三位小数")

private fun Account.adjusts() = role == "manager" || canManageInventory

/** The part_usages of a new sheet: each comes off what its engineer holds, as a 维修使用 movement. */
internal fun BackendStore.useParts(usages: JSONArray, engineerId: String, actor: String, sheet: JSONObject) {
    val stock = stock
    synchronized(stock) {
        val held = HashMap(stock.held)
        val moves = List(usages.length()) { usages.getJSONObject(it) }.map { usage ->
            val part = stock.parts.firstOrNull { it.getString("id") == usage.getString("part_id") } ?: throw BackendServer.Failure(400, "配件不存在")
            val quantity = qty(usage.getString("quantity"))
            val key = engineerId to part.getString("id")
            held[key] = ((held[key] ?: BigDecimal.ZERO) - quantity).takeIf { it.signum() >= 0 } ?: throw BackendServer.Failure(400, "持有数量不足")
            JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "use").put("quantity", text(quantity))
                .put("partId", part.getString("id")).put("part", part.getString("name")).put("model", part.getString("model"))
                .put("unit", part.getString("unit")).put("employee", sheet.getString("engineer")).put("actor", actor).put("note", "")
                .put("time", System.currentTimeMillis()).put("project", sheet.getString("project"))
                .put("elevator", sheet.getString("elevator")).put("sheetNumber", sheet.getString("number"))
        }
        stock.movements.addAll(0, moves.reversed())
        stock.held += held
    }
}

internal fun BackendServer.inventoryRoutes() {
    route("GET", "/api/v1/mobile/inventory/") { call ->
        val account = call.account
        val page = call.query["page"]?.toInt() ?: 1
        // A worker sees only their own holdings and movements; the others may filter by employee.
        val employee = if (account.role == "worker" && !account.canManageInventory) account.employeeId else call.query["employee_id"]
        val name = employee?.let { id -> store.accounts.firstOrNull { it.employeeId == id }?.name }
        val stock = store.stock
        synchronized(stock) {
            val held = stock.held.filter { employee == null || it.key.first == employee }
            val moves = stock.movements.filter { name == null || it.optString("employee") == name || it.getString("actor") == name }
            JSONObject()
                .put("parts", JSONArray(stock.parts.map { part ->
                    val id = part.getString("id")
                    fun moved(kind: String) = stock.movements.filter { it.getString("kind") == kind && it.getString("partId") == id }
                        .fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.getString("quantity")) }
                    JSONObject(part.toString()).put("warehouseQuantity", text(BigDecimal(part.getString("warehouse"))))
                        .put("heldQuantity", text(held.filterKeys { it.second == id }.values.fold(BigDecimal.ZERO, BigDecimal::add)))
                        .put("receivedQuantity", text(moved("receive"))).put("issuedQuantity", text(moved("issue")))
                }))
                .put("holdings", JSONArray(held.filterValues { it.signum() > 0 }.map { (key, quantity) ->
                    val part = stock.parts.first { it.getString("id") == key.second }
                    JSONObject().put("employeeId", key.first).put("employee", store.accounts.first { it.employeeId == key.first }.name)
                        .put("partId", key.second).put("part", part.getString("name")).put("model", part.getString("model"))
                        .put("unit", part.getString("unit")).put("quantity", text(quantity))
                }))
                .put("movements", JSONArray(moves.drop((page - 1) * PAGE).take(PAGE)))
                .put("employees", if (account.adjusts() || account.role == "owner") store.employees else JSONArray())
                .put("nextPage", if (page * PAGE < moves.size) page + 1 else JSONObject.NULL)
        }
    }
    route("POST", "/api/v1/mobile/inventory/(receive|issue|loss)/") { call ->
        val account = call.account
        val action = call.groups[0]
        val body = call.body
        if (action != "issue" && !account.adjusts()) throw BackendServer.Failure(403, "无权调整库存")
        val stock = store.stock
        synchronized(stock) {
            if (body.getString("request_key") in stock.applied) return@route JSONObject()
            // Worked on copies and kept only when the whole request stands.
            val parts = stock.parts.map { JSONObject(it.toString()) }.toMutableList()
            val held = HashMap(stock.held)
            val note = body.optString("note").trim()
            fun part(id: String) = parts.firstOrNull { it.getString("id") == id } ?: throw BackendServer.Failure(400, "配件不存在")
            fun move(part: JSONObject, quantity: BigDecimal, employee: String) = JSONObject().put("id", UUID.randomUUID().toString())
                .put("kind", action).put("quantity", text(quantity)).put("partId", part.getString("id")).put("part", part.getString("name"))
                .put("model", part.getString("model")).put("unit", part.getString("unit")).put("employee", employee)
                .put("actor", account.name).put("note", note).put("time", System.currentTimeMillis())
                .put("project", "").put("elevator", "").put("sheetNumber", "")
            fun warehouse(part: JSONObject, change: BigDecimal) {
                val left = BigDecimal(part.getString("warehouse")) + change
                if (left.signum() < 0) throw BackendServer.Failure(400, "${part.getString("name")}库存不足")
                part.put("warehouse", text(left))
            }
            val moves = mutableListOf<JSONObject>()
            if (action == "loss") {
                if (note.isEmpty()) throw BackendServer.Failure(400, "请填写损耗原因")
                val part = part(body.getString("part_id"))
                val quantity = qty(body.getString("quantity"))
                val employee = body.optString("employee_id").takeIf { it.isNotEmpty() }
                if (employee == null) warehouse(part, -quantity) else {
                    val key = employee to part.getString("id")
                    val left = (held[key] ?: BigDecimal.ZERO) - quantity
                    if (left.signum() < 0) throw BackendServer.Failure(400, "持有数量不足")
                    held[key] = left
                }
                moves += move(part, quantity, employee?.let { id -> store.accounts.first { it.employeeId == id }.name }.orEmpty())
            } else {
                val lines = body.getJSONArray("lines")
                if (lines.length() == 0) throw BackendServer.Failure(400, "请先添加配件")
                for (index in 0 until lines.length()) {
                    val line = lines.getJSONObject(index)
                    val quantity = qty(line.getString("quantity"))
                    val part = if (line.has("part_id")) part(line.getString("part_id")) else {
                        if (action != "receive") throw BackendServer.Failure(400, "请选择配件")
                        JSONObject().put("id", UUID.randomUUID().toString()).put("name", line.getString("name"))
                            .put("model", line.optString("model")).put("unit", line.optString("unit", "个")).put("warehouse", "0")
                            .also { parts += it }
                    }
                    if (action == "receive") warehouse(part, quantity) else {
                        warehouse(part, -quantity)
                        val key = account.employeeId to part.getString("id")
                        held[key] = (held[key] ?: BigDecimal.ZERO) + quantity
                    }
                    moves += move(part, quantity, if (action == "issue") account.name else "")
                        .apply { if (line.has("unit_cost")) put("unitCost", line.getString("unit_cost")) }
                }
            }
            // Newest first, as the app lists them.
            stock.movements.addAll(0, moves.reversed())
            stock.parts.clear()
            stock.parts += parts
            stock.held.clear()
            stock.held += held
            stock.applied += body.getString("request_key")
            JSONObject()
        }
    }
}

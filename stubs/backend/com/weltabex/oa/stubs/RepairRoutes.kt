/*
 * Backend stand-in (not the company's server): the repair orders (维修工单). Orders are kept per
 * store, seeded by BackendSeed.repairs; the list pages them, the detail reads one, create and the
 * actions change them, and the photos posted with them are kept and served back. canAct and
 * canManage are computed for the caller: the assigned worker acts on an order in processing,
 * managers and owners manage.
 */
package com.weltabex.oa.stubs

import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

private const val PAGE = 20

/** The orders, the photo bytes by id, and the action ids already applied (a resend changes nothing). */
internal class RepairState(
    val orders: MutableList<JSONObject>,
    val photos: MutableMap<String, ByteArray> = ConcurrentHashMap(),
    val applied: MutableSet<String> = mutableSetOf(),
)

private val states = WeakHashMap<BackendStore, RepairState>()

internal val BackendStore.repairs: RepairState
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
    route("POST", "/api/v1/mobile/repairs/create/") { call ->
        val account = call.account
        val body = call.body
        val state = store.repairs
        synchronized(state) {
            state.orders.firstOrNull { it.getString("id") == body.getString("id") }?.let { return@route JSONObject().put("order", view(it, account)) }
            val project = (0 until store.projects.length()).map { store.projects.getJSONObject(it) }.firstOrNull { p ->
                p.getJSONArray("elevator_details").let { e -> (0 until e.length()).any { e.getJSONObject(it).getString("id") == body.getString("elevator_id") } }
            } ?: throw BackendServer.Failure(400, "电梯不存在")
            val elevators = project.getJSONArray("elevator_details")
            val elevator = (0 until elevators.length()).map { elevators.getJSONObject(it) }.first { it.getString("id") == body.getString("elevator_id") }
            val issue = body.optString("issue").trim()
            if (issue.isEmpty()) throw BackendServer.Failure(400, "请填写故障现象")
            val suggested = employee(body.optString("assignee_id"))
            val order = JSONObject().put("id", body.getString("id")).put("number", "WX-${1001 + state.orders.size}")
                .put("projectId", project.getString("id")).put("projectName", project.getString("name"))
                .put("elevator", elevator.getString("label")).put("issue", issue).put("reporter", account.name)
                .put("recordedBy", account.name).put("source", if (account.role == "worker") "工程师报修" else "经理登记")
                .put("reportedAt", body.optLong("reported_at", System.currentTimeMillis()))
                .put("assignee", "待经理分配").put("assigneeId", "").put("suggestedAssignee", suggested?.optString("name").orEmpty())
                .put("managerOpinion", "").put("faultStatus", "待派工").put("workStatus", "待经理派工").put("status", "dispatch")
                .put("updatedAt", "1").put("tasks", JSONArray(listOf(task(manager(), "工程经理", "派工处理", "dispatch"))))
                .put("parts", JSONArray())
                .put("events", JSONArray(listOf(event(account, "新建报修", issue, body, state))))
            state.orders += order
            JSONObject().put("order", view(order, account))
        }
    }
    route("POST", "/api/v1/mobile/repairs/([^/]+)/actions/") { call ->
        val account = call.account
        val body = call.body
        val order = order(call.groups[0])
        val state = store.repairs
        synchronized(state) {
            if (!state.applied.add("${order.getString("id")}:${body.getString("id")}")) return@route JSONObject().put("order", view(order, account))
            val action = body.getString("action")
            val managing = account.role == "manager" || account.role == "owner"
            if (action in setOf("dispatch", "resolve", "reopen") != managing) throw BackendServer.Failure(403, "无权执行此操作")
            val content = body.optString("content").trim()
            val events = order.getJSONArray("events")
            when (action) {
                "dispatch" -> {
                    val worker = employee(body.optString("assignee_id"))?.takeIf { it.getString("role") == "worker" }
                        ?: throw BackendServer.Failure(400, "请选择负责人")
                    order.put("assignee", worker.getString("name")).put("assigneeId", worker.getString("id")).put("managerOpinion", content)
                        .put("status", "processing").put("faultStatus", "待处理").put("workStatus", "待现场处理")
                        .put("tasks", JSONArray(listOf(task(worker.getString("name"), "工程师", "到场处理故障", "visit"))))
                    events.put(event(account, "派工", content, body, state))
                }
                "resolve" -> {
                    if (order.getString("status") != "review") throw BackendServer.Failure(400, "工单尚未提交核实")
                    order.put("status", "closed").put("faultStatus", "已确认解决").put("workStatus", "处理完成")
                        .put("managerOpinion", content).put("tasks", JSONArray())
                    events.put(event(account, "确认解决", content, body, state))
                }
                "reopen" -> {
                    order.put("status", "processing").put("faultStatus", "待处理").put("workStatus", "继续处理").put("managerOpinion", content)
                        .put("tasks", JSONArray(listOf(task(order.getString("assignee"), "工程师", "继续处理故障", "visit"))))
                    events.put(event(account, "要求继续处理", content, body, state))
                }
                "handled", "visit_exit" -> {
                    order.put("status", "review").put("workStatus", "本次离场，待经理核实")
                        .put("tasks", JSONArray(listOf(task(manager(), "工程经理", "核实最近一次现场结果，确认解决或安排继续处理", "review"))))
                    events.put(event(account, if (action == "handled") "提交处理结果" else "离场记录", content, body, state))
                }
                "visit_entry" -> {
                    order.put("workStatus", "正在现场处理")
                    events.put(event(account, "入场处理", content, body, state))
                }
                "supplement" -> events.put(event(account, "补充说明", content, body, state))
                "part" -> {
                    val part = JSONObject().put("id", UUID.randomUUID().toString()).put("number", "PJ-${order.getString("number")}-${order.getJSONArray("parts").length() + 1}")
                        .put("name", body.getString("name")).put("model", body.optString("model")).put("quantity", body.getInt("quantity"))
                        .put("purpose", content).put("status", "待审核").put("owner", manager()).put("nextAction", "经理审核配件申请")
                        .put("classification", JSONObject.NULL).put("revision", 1)
                    val event = event(account, "申请配件", content, body, state).put("partId", part.getString("id"))
                    order.getJSONArray("parts").put(part.put("attachments", event.getJSONArray("attachments")))
                    order.getJSONArray("tasks").put(task(manager(), "工程经理", "审核配件申请", "part"))
                    events.put(event)
                }
                else -> throw BackendServer.Failure(400, "未知操作")
            }
            order.put("updatedAt", (order.getString("updatedAt").toInt() + 1).toString())
            JSONObject().put("order", view(order, account))
        }
    }
}

private fun BackendServer.employee(id: String): JSONObject? =
    (0 until store.employees.length()).map { store.employees.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

private fun BackendServer.manager(): String = store.accounts.first { it.role == "manager" }.name

private fun task(owner: String, role: String, action: String, kind: String) =
    JSONObject().put("owner", owner).put("role", role).put("action", action).put("kind", kind)

/** One timeline event of the caller; the photos sent with it are stored and served by id. */
private fun event(account: Account, title: String, detail: String, body: JSONObject, state: RepairState): JSONObject {
    val time = body.optLong("time", System.currentTimeMillis())
    val photos = body.optJSONArray("photos") ?: JSONArray()
    val attachments = (0 until photos.length()).map { photos.getJSONObject(it) }.map { photo ->
        val id = UUID.randomUUID().toString()
        state.photos[id] = Base64.getDecoder().decode(photo.getString("data"))
        JSONObject().put("id", id).put("title", photo.optString("title")).put("path", "remote:$id").put("category", title)
            .put("time", time).put("actor", account.name)
    }
    return JSONObject().put("id", UUID.randomUUID().toString()).put("time", time).put("actor", account.name)
        .put("role", if (account.role == "worker") "工程师" else "工程经理").put("title", title).put("detail", detail)
        .put("batchId", body.optString("visit_id")).put("reason", body.optString("reason")).put("result", body.optString("result"))
        .put("attachments", JSONArray(attachments))
}

private fun BackendServer.order(id: String): JSONObject =
    synchronized(store.repairs) { store.repairs.orders.firstOrNull { it.getString("id") == id } }
        ?: throw BackendServer.Failure(404, "工单不存在")

/** The stored order with the caller's rights. */
private fun view(order: JSONObject, account: Account): JSONObject = JSONObject(order.toString())
    .put("canAct", account.role == "worker" && order.getString("status") == "processing" && order.optString("assigneeId") == account.employeeId)
    .put("canManage", account.role == "manager" || account.role == "owner")

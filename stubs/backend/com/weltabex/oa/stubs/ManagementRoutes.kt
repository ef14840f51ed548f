/*
 * Backend stand-in (not the company's server): the management app's reads. The week of the staff
 * (roster, visits, daily reports and repair sheets), one sheet, and the notices made from what the
 * staff did in the last 30 days (punches, reports, sheets, to-do changes), all from the store.
 * Visit photos asked for on portal.example answer 302 to their object-storage name, which this
 * server also answers.
 */
package com.weltabex.oa.stubs

import com.weltabex.oa.stubs.BackendServer.Failure
import com.weltabex.oa.stubs.BackendServer.Reply
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private val shanghai = ZoneId.of("Asia/Shanghai")
private const val STORAGE = "https://beon-oa.oss-cn-shanghai.aliyuncs.com"

private fun day(time: Long) = Instant.ofEpochMilli(time).atZone(shanghai).toLocalDate().toString()

private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

/** A project's city is the region of its visits and sheets, and of the staff assigned to it. */
private fun BackendStore.city(projectId: String) =
    projects.objects().firstOrNull { it.getString("id") == projectId }?.optString("city").orEmpty()

private fun BackendStore.region(employeeId: String) =
    assignments.objects().firstOrNull { it.getString("employee_id") == employeeId }?.let { city(it.getString("project_id")) }.orEmpty()

private fun BackendStore.visitsOut(): List<JSONObject> = synchronized(visits) {
    visits.map { visit ->
        val account = accounts.first { it.id == visit.getString("accountId") }
        JSONObject(visit.toString()).put("employeeId", account.employeeId).put("region", city(visit.getString("projectId")))
    }
}

private fun BackendStore.reportsOut(): List<JSONObject> =
    reports.map { JSONObject(it.toString()).put("region", region(it.getString("employee_id"))) }

/** A sheet as the management app reads it: filled in when it was reported, with its region. */
private fun BackendStore.sheetsOut(): List<JSONObject> = synchronized(repairSheets) {
    repairSheets.map { sheet ->
        JSONObject(sheet.toString()).put("createdAt", sheet.optLong("createdAt", sheet.getLong("reportedAt")))
            .put("region", city(sheet.getString("projectId"))).put("reporter", sheet.getString("engineer"))
            .put("photoCount", sheet.optJSONArray("photos")?.length() ?: 0).put("videoCount", sheet.optJSONArray("videos")?.length() ?: 0)
    }
}

private fun notice(id: String, type: String, targetId: String, time: Long, title: String, summary: String) = JSONObject()
    .put("id", id).put("type", type).put("targetId", targetId).put("time", time).put("date", day(time))
    .put("title", title).put("summary", summary)

/** What the staff did in the last 30 days, newest first; the reader's own doings are left out. */
fun BackendStore.managementNotices(account: Account): List<JSONObject> {
    val since = System.currentTimeMillis() - 30 * 86_400_000L
    val punches = visitsOut().filter { it.getString("employeeId") != account.employeeId }.flatMap { visit ->
        val project = visit.optJSONObject("projectSnapshot")?.optString("name").orEmpty()
        listOf("entry" to "入场打卡", "exit" to "离场打卡").mapNotNull { (stage, label) ->
            visit.optJSONObject(stage)?.let {
                notice("visit-$stage-${visit.getString("id")}", "visit", visit.getString("id"), it.getLong("time"), "${visit.getString("actor")} $label", project)
            }
        }
    }
    val dailies = reports.filter { it.getString("employee_id") != account.employeeId }.map {
        notice("report-${it.getString("id")}", "report", it.getString("employee_id"), it.getLong("submitted_at_ms"), "${it.getString("employee_name")} 提交了日报", it.getString("content"))
    }
    val sheets = sheetsOut().filter { it.optString("engineerId") != account.employeeId }.map {
        notice("sheet-${it.getString("id")}", "sheet", it.getString("id"), it.getLong("createdAt"), "${it.getString("engineer")} 填写了维修单", "${it.getString("project")} ${it.getString("elevator")}：${it.getString("cause")}")
    }
    val todos = synchronized(todoBook) { todoBook.tasks.values.toList() }.flatMap { task ->
        task.getJSONArray("events").objects().withIndex().filter { it.value.getString("actor") != account.name }.map { (index, event) ->
            val time = OffsetDateTime.parse(event.getString("time")).toInstant().toEpochMilli()
            notice("todo-${task.getString("id")}-$index", "todo", task.getString("id"), time, "${event.getString("actor")} 更新了待办", task.getString("title"))
        }
    }
    return (punches + dailies + sheets + todos).filter { it.getLong("time") >= since }.sortedByDescending { it.getLong("time") }
}

internal fun BackendServer.managementRoutes() {
    route("GET", "/api/v1/mobile/management/week/") { call ->
        if (call.account.role == "worker") throw Failure(403, "无权查看")
        val start = LocalDate.parse(call.query["start"].orEmpty())
        val days = (0L..6L).map { start.plusDays(it).toString() }.toSet()
        val roster = store.employees.objects().filter { it.getString("role") == "worker" && it.optBoolean("active", true) }.map {
            JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("region", store.region(it.getString("id")))
                .put("joined_on", JSONObject.NULL)
        }
        // A visit belongs to the week when it was open on one of its days.
        val visits = store.visitsOut().filter { visit ->
            val end = visit.optJSONObject("exit")?.getLong("time") ?: System.currentTimeMillis()
            day(visit.getJSONObject("entry").getLong("time")) <= days.max() && day(end) >= days.min()
        }
        JSONObject().put("today", LocalDate.now(shanghai).toString()).put("employees", JSONArray(roster))
            .put("visits", JSONArray(visits)).put("reports", JSONArray(store.reportsOut().filter { it.getString("date") in days }))
            .put("sheets", JSONArray(store.sheetsOut().filter { day(it.getLong("createdAt")) in days }))
    }
    route("GET", "/api/v1/mobile/management/sheets/([^/]+)/") { call ->
        if (call.account.role == "worker") throw Failure(403, "无权查看")
        JSONObject().put("sheet", store.sheetsOut().firstOrNull { it.getString("id") == call.groups[0] } ?: throw Failure(404, "维修单不存在"))
    }
    route("GET", "/api/v1/mobile/management/notifications/") { call ->
        if (call.account.role == "worker") throw Failure(403, "无权查看")
        JSONObject().put("notifications", JSONArray(store.managementNotices(call.account)))
    }
    // The app's portal host gets the photo's object-storage name; oa.example serves the bytes.
    route("GET", "/api/v1/mobile/visits/([0-9a-fA-F-]{36})/photos/(entry|exit|site)/([0-9]+)/") { call ->
        call.account
        val key = call.groups.joinToString("/")
        if (call.exchange.requestHeaders.getFirst("Host")?.startsWith("portal.example") == true) Reply(302, location = "$STORAGE/visits/$key")
        else Reply(200, store.visitPhotos[key] ?: throw Failure(404, "照片不存在"), "image/jpeg")
    }
    route("GET", "/visits/(.+)") { call -> Reply(200, store.visitPhotos[call.groups[0]] ?: throw Failure(404, "对象不存在"), "image/jpeg") }
}

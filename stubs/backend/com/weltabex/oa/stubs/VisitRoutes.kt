/*
 * Visit routes of the backend stand-in (not the company's server): punches in and out with their
 * photos, the import of a visit completed offline, the worker's visit list in the app's own
 * camelCase visit format, visit photos, and the recent repair sheets of a project that an exit can
 * link. Posted visits and photos are kept in BackendStore and served back; an exit completes the
 * sheets filled in during the visit.
 */
package com.weltabex.oa.stubs

import com.weltabex.oa.stubs.BackendServer.Failure
import com.weltabex.oa.stubs.BackendServer.Reply
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val PAGE = 20

internal fun BackendServer.visitRoutes() {
    route("GET", "/api/v1/mobile/visits/") { call ->
        val mine = synchronized(call.store.visits) { call.store.visits.filter { it.getString("accountId") == call.account.id } }
        val page = call.query["page"]?.toInt() ?: 1
        JSONObject().put("visits", JSONArray(mine.drop((page - 1) * PAGE).take(PAGE)))
            .put("next_page", if (page * PAGE < mine.size) page + 1 else JSONObject.NULL)
    }
    route("POST", "/api/v1/mobile/visits/punch/") { call ->
        punch(call, call.body)
        JSONObject()
    }
    route("POST", "/api/v1/mobile/visits/import/") { call ->
        punch(call, call.body.getJSONObject("entry"))
        punch(call, call.body.getJSONObject("exit"))
        JSONObject()
    }
    route("GET", "/api/v1/mobile/visits/([0-9a-fA-F-]{36})/photos/(entry|exit|site)/([0-9]+)/") { call ->
        call.account
        Reply(200, call.store.visitPhotos[call.groups.joinToString("/")] ?: throw Failure(404, "照片不存在"), "image/jpeg")
    }
    route("GET", "/api/v1/mobile/repair-sheets/") { call ->
        call.account
        val since = call.query["recent_days"]?.let { System.currentTimeMillis() - it.toLong() * 86_400_000 } ?: 0
        val sheets = synchronized(call.store.repairSheets) {
            call.store.repairSheets.filter {
                call.query["project_id"].let { id -> id == null || it.getString("projectId") == id } && it.getLong("reportedAt") >= since
            }
        }
        val page = call.query["page"]?.toInt() ?: 1
        JSONObject().put("sheets", JSONArray(sheets.drop((page - 1) * PAGE).take(PAGE)))
            .put("next_page", if (page * PAGE < sheets.size) page + 1 else JSONObject.NULL)
    }
}

/** An entry opens the visit, an exit closes it; the same punch sent again changes nothing. */
private fun punch(call: BackendServer.Call, p: JSONObject) {
    val id = p.getString("id")
    val store = call.store
    synchronized(store.visits) {
        val visit = store.visits.firstOrNull { it.getString("id") == id }
        if (p.getString("kind") == "entry") {
            if (visit != null) return
            val projectId = p.getString("project_id")
            store.visits += JSONObject().put("id", id).put("accountId", call.account.id).put("projectId", projectId)
                .put("workType", when (p.getString("work_type")) { "maintenance" -> "维保"; "other" -> "其他工作"; else -> "维修" })
                .put("ticketId", JSONObject.NULL).put("entry", photo(store, id, "entry", p)).put("exit", JSONObject.NULL)
                .put("projectSnapshot", project(store, projectId)?.let(::snapshot) ?: JSONObject.NULL)
                .put("actor", call.account.name).put("otherDescription", p.optString("other_description"))
            return
        }
        if (visit == null || visit.getString("accountId") != call.account.id) throw Failure(404, "入场记录不存在")
        if (!visit.isNull("exit")) return
        val details = project(store, visit.getString("projectId"))?.optJSONArray("elevator_details")
            ?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
        val elevatorIds = p.optJSONArray("elevator_ids")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        val sheetIds = p.optJSONArray("repair_sheet_ids")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        val sheets = synchronized(store.repairSheets) { store.repairSheets.filter { it.getString("id") in sheetIds } }
        val attachments = p.optJSONArray("attachments")?.length() ?: 0
        repeat(attachments) { store.visitPhotos["$id/site/$it"] = data(p.getJSONArray("attachments").getJSONObject(it)) }
        visit.put("exit", photo(store, id, "exit", p))
            .put("elevatorIds", JSONArray(elevatorIds + sheets.map { it.getString("elevatorId") }))
            .put("elevators", JSONArray(details.filter { it.getString("id") in elevatorIds }.map { it.getString("label") } + sheets.map { it.getString("elevator") }))
            .put("issue", p.optString("issue")).put("result", p.optString("result"))
            .put("attachments", JSONArray(List(attachments) { "visit:$id/site/$it" }))
            .put("repairSheets", JSONArray(sheets.map(::sheetReference)))
        synchronized(store.repairSheets) { store.repairSheets.filter { it.opt("visitId") == id }.forEach { store.joinVisit(it, visit) } }
    }
}

private fun project(store: BackendStore, id: String): JSONObject? =
    List(store.projects.length()) { store.projects.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

private fun data(photo: JSONObject): ByteArray = Base64.getDecoder().decode(photo.getString("data"))

/** Keeps the punch's photo and returns the photo as the app reads it, with a visit: reference. */
private fun photo(store: BackendStore, id: String, stage: String, p: JSONObject): JSONObject {
    store.visitPhotos["$id/$stage/0"] = data(p.getJSONArray("photos").getJSONObject(0))
    val exception = p.optString("exception")
    val position = p.optJSONObject("position")?.let {
        JSONObject().put("latitude", it.getDouble("latitude")).put("longitude", it.getDouble("longitude"))
            .put("accuracy", it.getDouble("accuracy")).put("measuredAt", it.getLong("measured_at"))
            .put("address", it.opt("address") ?: JSONObject.NULL).put("mock", it.optBoolean("mock")).put("coordinateSystem", "wgs84")
    }
    return JSONObject().put("path", "visit:$id/$stage/0").put("time", p.getLong("time")).put("position", position ?: JSONObject.NULL)
        .put("abnormal", exception.isNotEmpty()).put("reason", exception.ifEmpty { null } ?: JSONObject.NULL)
        .put("watermark", p.getString("watermark"))
}

private fun snapshot(project: JSONObject): JSONObject {
    val elevators = project.getJSONArray("elevator_details").let { a -> List(a.length()) { a.getJSONObject(it) } }
    return JSONObject().put("id", project.getString("id")).put("name", project.getString("name"))
        .put("address", project.getString("address")).put("lat", project.getDouble("lat")).put("lon", project.getDouble("lon"))
        .put("elevators", JSONArray(elevators.map { it.getString("label") })).put("assigned", project.optBoolean("assigned"))
        .put("radius", project.optInt("checkin_radius_m", 400)).put("hasCoordinates", true)
        .put("coordinateSystem", project.optString("coordinate_system", "gcj02"))
        .put("elevatorDetails", JSONArray(elevators.map { JSONObject().put("id", it.getString("id")).put("label", it.getString("label")) }))
}

private fun sheetReference(sheet: JSONObject): JSONObject = JSONObject().put("id", sheet.getString("id"))
    .put("number", sheet.getString("number")).put("elevatorIds", JSONArray(listOf(sheet.getString("elevatorId"))))
    .put("elevators", JSONArray(listOf(sheet.getString("elevator")))).put("cause", sheet.getString("cause"))
    .put("result", sheet.getString("result")).put("parts", sheet.getString("parts")).put("outcome", sheet.getString("outcome"))
    .put("signedAt", sheet.opt("signedAt") ?: JSONObject.NULL).put("shareUrl", sheet.getString("shareUrl"))

/*
 * Reads, parses and creates repair sheets through authenticated requests, passing the session
 * token on each one. listing walks the paged list endpoint and runs every entry through parse,
 * while detail and create parse the single sheet object the server returns. create uploads photos
 * first and posts only after that upload returns. Punch records go to VisitApi, built from the
 * same session and bootstrap data.
 */
package com.weltabex.oa.repair

import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchKind
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.punch.VisitApi
import org.json.JSONObject

internal class SheetApi(private val session: AuthSession, private val data: BootstrapData) : RepairSheetSource {
    private val api = AuthApi()

    /** JSON → RepairSheet；缺少 elevators 时退回单台 elevatorId/elevator. */
    internal fun parse(o: JSONObject): RepairSheet {
        // optJSONArray yields null for a missing or non-array value, which falls back to an empty
        // list below.
        val ph = o.optJSONArray("photos")
        val elevArr = o.optJSONArray("elevators")
        val exArr = o.optJSONArray("exitPhotos")
        // Fields read with getString or getLong throw JSONException when absent, so one missing
        // field fails the whole parse; isNull is true for a missing key or JSON null, so those
        // timestamps become null either way.
        return RepairSheet(
            id = o.getString("id"), number = o.getString("number"), projectId = o.getString("projectId"),
            project = o.getString("project"), elevator = o.getString("elevator"), engineer = o.getString("engineer"),
            reportedAt = o.getLong("reportedAt"), arrivedAt = o.getLong("arrivedAt"),
            entryAt = if (o.isNull("entryAt")) null else o.getLong("entryAt"), cause = o.getString("cause"),
            result = o.getString("result"), parts = o.getString("parts"), outcome = o.getString("outcome"),
            signedAt = if (o.isNull("signedAt")) null else o.getLong("signedAt"), shareUrl = o.getString("shareUrl"),
            photos = ph?.let { arr -> (0 until arr.length()).map { val x = arr.getJSONObject(it); x.getString("id") to x.getString("title") } } ?: emptyList(),
            orderId = o.optString("orderId"),
            engineerId = o.optString("engineerId"),
            visitId = if (o.isNull("visitId")) null else o.getString("visitId"),
            elevators = elevArr?.let { arr -> (0 until arr.length()).map { val x = arr.getJSONObject(it); x.getString("id") to x.getString("label") } } ?: listOf(o.getString("elevatorId") to o.getString("elevator")),
            exitAt = if (o.isNull("exitAt")) null else o.getLong("exitAt"),
            exitPhotos = exArr?.let { arr -> (0 until arr.length()).map { val x = arr.getJSONObject(it); x.getString("id") to x.getString("title") } } ?: emptyList(),
            videos = o.optJSONArray("videos")?.let { arr -> (0 until arr.length()).map { val x = arr.getJSONObject(it); x.getString("id") to x.getLong("durationMs") } } ?: emptyList(),
        )
    }

    /** 按页拉全量（从第 1 页起，直到 next_page 为空；query 附加到每页请求). */
    private suspend fun listing(query: String = ""): List<RepairSheet> {
        // Requests start at page 1 and collect every page's sheets into one list.
        val out = mutableListOf<RepairSheet>(); var page = 1
        while (true) {
            // query is appended right after the page number, so it must begin with &, as recent
            // passes it.
            val j = api.request("mobile/repair-sheets?page=$page$query", "GET", null, session.token)
            val arr = j.getJSONArray("sheets")
            for (i in 0 until arr.length()) out.add(parse(arr.getJSONObject(i)))
            if (j.isNull("next_page")) return out
            // For example, page 1 answering next_page 2, then page 2 answering null, makes two
            // requests.
            page = j.getInt("next_page")
        }
    }

    override suspend fun list(): List<RepairSheet> = listing()
    /** 该项目近 3 天的报修单. */
    suspend fun recent(projectId: String): List<RepairSheet> = listing("&project_id=$projectId&recent_days=3")
    override suspend fun detail(id: String): RepairSheet =
        parse(api.request("mobile/repair-sheets/$id", "GET", null, session.token).getJSONObject("sheet"))
    override suspend fun create(payload: JSONObject, photos: List<RepairAttachment>): RepairSheet {
        // The caller's payload is changed in place: it gains the value returned by the photo
        // upload, and an upload failure stops before the sheet is posted.
        payload.put("photos", RepairApi(session, data).photos(photos))
        return parse(api.request("mobile/repair-sheets/create", "POST", payload, session.token).getJSONObject("sheet"))
    }

    /** 出入记录: 委托 VisitApi 提交. */
    suspend fun punch(v: PunchVisit, kind: PunchKind) {
        VisitApi(session, data).submit(v, kind)
    }
}

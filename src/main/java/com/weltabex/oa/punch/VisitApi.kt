/*
 * Wraps the server's visit endpoints. It pages through the visit list, builds punch JSON, submits
 * punches, imports a finished visit as an entry and exit pair, and downloads stored visit photos
 * as bitmaps. Building a payload uploads photos through RepairApi first and then embeds the upload
 * result. Visits that carry a ticket id go to RepairApi instead of the punch endpoint. Every call
 * reuses the session token and one AuthApi instance.
 */
package com.weltabex.oa.punch

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthFailure
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.repair.RepairApi
import com.weltabex.oa.repair.RepairAttachment

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class VisitApi(private val session: AuthSession, private val data: BootstrapData) {
    private val api = AuthApi()

    /**
     * Starts at page 1 and appends each page's rows in server order. For example, if page 1 gives
     * next_page 2 and page 2 gives null, two requests are made.
     */
    suspend fun list(): List<PunchVisit> = buildList {
        var page = 1
        // Follows "next_page" until the server reports no further page.
        do {
            val body = api.request("mobile/visits?page=$page", "GET", token = session.token)
            val rows = body.getJSONArray("visits")
            repeat(rows.length()) { add(rows.getJSONObject(it).readVisit()) }
            if (body.isNull("next_page")) break
            page = body.getInt("next_page")
        } while (true)
    }

    /**
     * An exit payload needs visit.exit, and requireNotNull throws when it is missing. The chosen
     * photo is uploaded before any JSON is built, so one payload call can upload more than once.
     */
    private suspend fun payload(visit: PunchVisit, kind: PunchKind): JSONObject {
        val photo = if (kind == PunchKind.ENTRY) visit.entry else requireNotNull(visit.exit)
        val repairApi = RepairApi(session, data)
        val uploaded = repairApi.photos(
            listOf(RepairAttachment(title = kind.label, path = photo.path, category = "打卡", time = photo.time, actor = visit.actor))
        )
        return JSONObject()
            .put("id", visit.id)
            .put("project_id", visit.projectId)
            .put("work_type", when (visit.workType) { "维保" -> "maintenance"; "其他工作" -> "other"; else -> "repair" })
            .put("kind", if (kind == PunchKind.ENTRY) "entry" else "exit")
            .put("time", photo.time)
            .put("watermark", photo.watermark)
            .put("exception", photo.reason.orEmpty())
            .put("issue", visit.issue)
            .put("result", visit.result)
            .put("photos", uploaded)
            .also { if (visit.project.isOther) it.put("other_description", if (kind == PunchKind.ENTRY) visit.otherDescription else visit.result) }
            .also {
                // With two repair sheets, for example, the payload gets "repair_sheet" and both
                // ids, and issue and result are blanked. Without sheets, the payload gets
                // "manual", an empty id array, elevator ids and uploaded site photos.
                if (kind == PunchKind.EXIT) {
                    it.put("content_source", if (visit.repairSheets.isEmpty()) "manual" else "repair_sheet")
                    it.put("repair_sheet_ids", JSONArray(visit.repairSheets.map { sheet -> sheet.id }))
                    if (visit.repairSheets.isEmpty()) {
                        // Falls back to the visit's own project when the bootstrap data has no
                        // project with that id.
                        val project = data.projects.firstOrNull { it.id == visit.projectId } ?: visit.project
                        // Without explicit ids, resolve the chosen elevator labels against the project.
                        val ids = visit.elevatorIds.ifEmpty { project.elevatorDetails.filter { item -> item.label in visit.elevators }.map { item -> item.id } }
                        it.put("elevator_ids", JSONArray(ids))
                        // Every site photo is uploaded with the exit photo's time.
                        it.put("attachments", repairApi.photos(visit.attachments.map { path ->
                            RepairAttachment(title = "现场照片", path = path, category = "现场", time = photo.time, actor = visit.actor)
                        }))
                    } else {
                        // JSONObject.put replaces the issue and result values written earlier.
                        it.put("issue", "").put("result", "")
                    }
                }
            }
            .also {
                // The position block is added only when the photo has a position. A missing
                // address is sent as JSON null, so the key is still present.
                photo.position?.let { position ->
                    val (latitude, longitude) = position.wgs84Coordinates()
                    it.put(
                        "position",
                        JSONObject()
                            .put("latitude", latitude)
                            .put("longitude", longitude)
                            .put("accuracy", position.accuracy)
                            .put("measured_at", position.measuredAt)
                            .put("address", position.address ?: JSONObject.NULL)
                            .put("mock", position.mock)
                    )
                }
            }
    }

    /**
     * Ticketed visits never reach mobile/visits/punch. The punch POST waits up to 60000 ms to
     * read.
     */
    suspend fun submit(visit: PunchVisit, kind: PunchKind) {
        if (visit.ticketId != null) {
            RepairApi(session, data).visit(visit, kind)
            return
        }
        api.request("mobile/visits/punch", "POST", payload(visit, kind), session.token, readTimeoutMs = 60000)
    }

    /**
     * The copy is built only for the entry payload. Both payloads upload their own punch photo
     * before the single import POST.
     */
    suspend fun importCompleted(visit: PunchVisit) {
        require(visit.exit != null)
        // The entry half is sent without ticket, elevators, result and attachments.
        val entryVisit = visit.copy(
            ticketId = null,
            elevators = emptyList(),
            issue = "",
            result = "",
            repairSheets = emptyList(),
            elevatorIds = emptyList(),
            attachments = emptyList()
        )
        api.request(
            "mobile/visits/import",
            "POST",
            JSONObject()
                .put("entry", payload(entryVisit, PunchKind.ENTRY))
                .put("exit", payload(visit, PunchKind.EXIT)),
            session.token,
            readTimeoutMs = 60000
        )
    }

    suspend fun photo(reference: String): Bitmap = withContext(Dispatchers.IO) {
        // The whole string must match, and the id class excludes '/'. So the split always yields
        // exactly three parts, for example an id, "site" and "0".
        require(reference.matches(Regex("visit:[0-9a-fA-F-]{36}/(entry|exit|site)/[0-9]+")))
        val (visitId, stage, index) = reference.removePrefix("visit:").split('/')
        val connection = (URL("https://oa.example/api/v1/mobile/visits/$visitId/photos/$stage/$index/").openConnection() as HttpURLConnection)
        // A redirect is not followed. Its status is not 200, so it ends in AuthFailure.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12000
        connection.readTimeout = 20000
        connection.setRequestProperty("Authorization", "Bearer ${session.token}")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw AuthFailure(connection.responseCode, "照片暂无法读取，请重试")
            val stream: InputStream = connection.inputStream
            // decodeStream returns null for bytes it cannot decode, and requireNotNull turns that
            // into an exception.
            requireNotNull(stream.use { BitmapFactory.decodeStream(it) })
        } finally {
            // Runs on both the success and the failure path.
            connection.disconnect()
        }
    }
}

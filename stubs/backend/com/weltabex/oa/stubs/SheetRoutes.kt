/*
 * Backend stand-in (not the company's server): the repair sheets (维修单). The list is VisitRoutes'
 * GET mobile/repair-sheets/; here are the detail, create (its photos kept with the repair photos,
 * its videos those completed through VideoRoutes), and the property's share page on portal.example:
 * signing there sets signedAt and signatureUrl and makes the sheet's PDF with PDFBox (a seeded signed
 * sheet's when first asked for), served as the share link's &pdf=1 and as pdfFileUrl. A sheet takes
 * its entry, exit and exit photos from the visit it names, once that visit has them.
 */
package com.weltabex.oa.stubs

import com.weltabex.oa.stubs.BackendServer.Failure
import com.weltabex.oa.stubs.BackendServer.Reply
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.WeakHashMap
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.json.JSONArray
import org.json.JSONObject

/** Signature images and PDFs of the signed sheets, by sheet id. */
private class SheetFiles(val signatures: MutableMap<String, ByteArray> = HashMap(), val pdfs: MutableMap<String, ByteArray> = HashMap())

private val files = WeakHashMap<BackendStore, SheetFiles>()
private val BackendStore.sheetFiles: SheetFiles get() = synchronized(files) { files.getOrPut(this) { SheetFiles() } }

internal fun BackendServer.sheetRoutes() {
    route("GET", "/api/v1/mobile/repair-sheets/([^/]+)/") { call ->
        call.account
        JSONObject().put("sheet", sheet(call.groups[0]))
    }
    route("POST", "/api/v1/mobile/repair-sheets/create/") { call ->
        val account = call.account
        val body = call.body
        val id = body.getString("id")
        synchronized(store.repairSheets) {
            store.repairSheets.firstOrNull { it.getString("id") == id }?.let { return@route JSONObject().put("sheet", it) }
        }
        val project = List(store.projects.length()) { store.projects.getJSONObject(it) }
            .firstOrNull { it.getString("id") == body.getString("project_id") } ?: throw Failure(400, "项目不存在")
        val details = project.getJSONArray("elevator_details").let { a -> List(a.length()) { a.getJSONObject(it) } }
        val elevatorIds = body.getJSONArray("elevator_ids").let { a -> List(a.length()) { a.getString(it) } }
        val elevators = elevatorIds.map { e -> details.firstOrNull { it.getString("id") == e } ?: throw Failure(400, "电梯不存在") }
        if (elevators.isEmpty()) throw Failure(400, "请选择电梯")
        val engineer = List(store.employees.length()) { store.employees.getJSONObject(it) }
            .firstOrNull { it.getString("id") == body.optString("engineer_id", account.employeeId) } ?: throw Failure(400, "维修人员不存在")
        if (body.optString("cause").isBlank() || body.optString("result").isBlank()) throw Failure(400, "请填写故障原因和处理结果")
        val photos = body.optJSONArray("photos") ?: JSONArray()
        val photoRefs = List(photos.length()) { photos.getJSONObject(it) }.map { photo ->
            val photoId = UUID.randomUUID().toString()
            store.repairs.photos[photoId] = Base64.getDecoder().decode(photo.getString("data"))
            JSONObject().put("id", photoId).put("title", photo.optString("title"))
        }
        val videoIds = body.optJSONArray("video_ids")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        val videos = videoIds.map { v -> completedVideo(store, v) ?: throw Failure(400, "视频未上传完成") }
        val sheet = JSONObject().put("id", id).put("number", "WX-${2000 + store.repairSheets.size}")
            .put("projectId", project.getString("id")).put("project", project.getString("name"))
            .put("elevatorId", elevators[0].getString("id")).put("elevator", elevators.joinToString("、") { it.getString("label") })
            .put("elevators", JSONArray(elevators.map { JSONObject().put("id", it.getString("id")).put("label", it.getString("label")) }))
            .put("engineer", engineer.getString("name")).put("engineerId", engineer.getString("id"))
            .put("reportedAt", body.getLong("reported_at")).put("arrivedAt", body.getLong("arrived_at")).put("entryAt", JSONObject.NULL)
            .put("cause", body.getString("cause")).put("result", body.getString("result")).put("parts", body.optString("parts"))
            .put("outcome", body.optString("outcome", "resolved")).put("signedAt", JSONObject.NULL)
            .put("shareUrl", "https://portal.example/share/repair-sheets/$id/?token=${UUID.randomUUID()}")
            .put("visitId", body.opt("visit_id") ?: JSONObject.NULL).put("photos", JSONArray(photoRefs))
            .put("videos", JSONArray(videos.map { JSONObject().put("id", it.getString("id")).put("durationMs", it.getLong("duration_ms")) }))
            .put("partUsages", body.optJSONArray("part_usages") ?: JSONArray()).put("createdBy", account.name)
        synchronized(store.visits) { store.visits.firstOrNull { it.getString("id") == sheet.opt("visitId") } }?.let { store.joinVisit(sheet, it) }
        store.useParts(sheet.getJSONArray("partUsages"), engineer.getString("id"), account.name, sheet)
        synchronized(store.repairSheets) { store.repairSheets.add(0, sheet) }
        JSONObject().put("sheet", sheet)
    }
    route("GET", "/api/v1/mobile/repair-sheets/([^/]+)/(signature|pdf)/") { call ->
        call.account
        sheetFile(call.groups[0], call.groups[1])
    }
    // The property's page: the share link's token stands for the login.
    route("GET", "/share/repair-sheets/([^/]+)/") { call ->
        val sheet = shared(call)
        if (call.query["pdf"] == "1") return@route sheetFile(sheet.getString("id"), "pdf")
        val signed = if (sheet.isNull("signedAt")) "" else "<p>已签字</p>"
        val html = "<html><body><h1>维修单 ${sheet.getString("number")}</h1><p>${sheet.getString("project")} · ${sheet.getString("elevator")}</p>" +
            "<p>${sheet.getString("cause")}</p><p>${sheet.getString("result")}</p>$signed" +
            "<form method=\"post\" action=\"sign/?token=${call.query["token"]}\"><input name=\"signer\"><input type=\"hidden\" name=\"signature\">" +
            "<button>确认并签字</button></form></body></html>"
        Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }
    // The form's fields: signer (name) and signature (a PNG as Base64, drawn on the page).
    route("POST", "/share/repair-sheets/([^/]+)/sign/") { call ->
        val sheet = shared(call)
        val form = String(call.bytes).split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val signature = Base64.getDecoder().decode(form["signature"] ?: throw Failure(400, "请签字"))
        val image = ImageIO.read(signature.inputStream()) ?: throw Failure(400, "签名图片不正确")
        synchronized(store.repairSheets) {
            if (!sheet.isNull("signedAt")) throw Failure(409, "已签字")
            val id = sheet.getString("id")
            sheet.put("signedAt", System.currentTimeMillis()).put("signer", form["signer"].orEmpty())
                .put("signatureUrl", "/api/v1/mobile/repair-sheets/$id/signature/").put("pdfFileUrl", "/api/v1/mobile/repair-sheets/$id/pdf/")
            store.sheetFiles.signatures[id] = signature
            store.sheetFiles.pdfs[id] = pdf(sheet, image)
        }
        Reply(200, "<html><body>已签字</body></html>".toByteArray(), "text/html; charset=utf-8")
    }
}

private fun BackendServer.sheet(id: String): JSONObject =
    synchronized(store.repairSheets) { store.repairSheets.firstOrNull { it.getString("id") == id } } ?: throw Failure(404, "维修单不存在")

private fun BackendServer.shared(call: BackendServer.Call): JSONObject =
    sheet(call.groups[0]).takeIf { it.getString("shareUrl").endsWith("token=${call.query["token"]}") } ?: throw Failure(403, "链接无效")

private fun BackendServer.sheetFile(id: String, kind: String): Reply {
    sheet(id)
    val files = store.sheetFiles
    return if (kind == "pdf") Reply(200, synchronized(store.repairSheets) { files.pdfs[id] ?: seededPdf(sheet(id)) }, "application/pdf")
    else Reply(200, files.signatures[id] ?: throw Failure(404, "尚未签字"), "image/png")
}

/** A sheet seeded as signed has no signature image: its PDF is made without one when first asked for. */
private fun BackendServer.seededPdf(sheet: JSONObject): ByteArray {
    if (sheet.isNull("signedAt")) throw Failure(404, "尚未签字")
    return pdf(sheet, null).also { store.sheetFiles.pdfs[sheet.getString("id")] = it }
}

/** Entry and exit times from the visit the sheet names, and the visit's exit and site photos as the sheet's exit photos. */
internal fun BackendStore.joinVisit(sheet: JSONObject, visit: JSONObject) {
    sheet.put("entryAt", visit.getJSONObject("entry").getLong("time"))
    val exit = visit.optJSONObject("exit") ?: return
    val prefix = visit.getString("id") + "/"
    val photos = visitPhotos.keys.filter { it.startsWith(prefix) && !it.startsWith(prefix + "entry") }.sorted().map { key ->
        UUID.randomUUID().toString().also { repairs.photos[it] = visitPhotos.getValue(key) }
    }
    sheet.put("exitAt", exit.getLong("time")).put("exitPhotos", JSONArray(photos.map { JSONObject().put("id", it).put("title", "离场照片") }))
}

/** The sheet's PDF: its numbers and times (the standard fonts carry no Chinese) and the signature. */
private fun pdf(sheet: JSONObject, signature: java.awt.image.BufferedImage?): ByteArray = PDDocument().use { doc ->
    val page = PDPage().also(doc::addPage)
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm")
    PDPageContentStream(doc, page).use { out ->
        out.beginText()
        out.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
        out.newLineAtOffset(60f, 720f)
        listOf(
            "Repair sheet ${sheet.getString("number")}",
            "Project ${sheet.getString("projectId")}, engineer ${sheet.optString("engineerId")}",
            "Arrived ${time.format(Date(sheet.getLong("arrivedAt")))}",
            "Signed ${time.format(Date(sheet.getLong("signedAt")))}",
        ).forEach { out.showText(it); out.newLineAtOffset(0f, -18f) }
        out.endText()
        signature?.let { out.drawImage(LosslessFactory.createFromImage(doc, it), 60f, 520f, 200f, 100f) }
    }
    ByteArrayOutputStream().also(doc::save).toByteArray()
}

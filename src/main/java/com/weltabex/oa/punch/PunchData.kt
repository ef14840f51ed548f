/*
 * Holds the fixed demo project list, time formatting, and the JSON mapping for visits with their
 * nested photos, positions, repair-sheet references and project snapshots. visitJson writes a
 * visit and readVisit rebuilds it through the private readers for each nested object, so key names
 * on both sides must match. It also converts coordinates from WGS-84 to GCJ-02, and back by
 * iterating the forward transform. mergeServerVisits combines server visits with local ones,
 * keeping local file paths that still exist and local records not yet synced.
 */
package com.weltabex.oa.punch

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Not part of demoPunchProjects, so findPunchProject never returns it; its zero coordinates are
 * marked with hasCoordinates = false.
 */
val otherPunchProject = PunchProject("other", "其他项目", "", 0.0, 0.0, emptyList(), false, hasCoordinates = false)

/**
 * The third entry passes false in the seventh slot, the one readProjectSnapshot fills from
 * "assigned", so it is the only unassigned demo project.
 */
val demoPunchProjects = listOf(
    PunchProject("demo-xiexin", "协信中心", "重庆市江北区洋河一路64号", 29.578413, 106.531257,
        listOf("1-1", "1-2", "2-1", "2-2", "3-1", "3-货梯")),
    PunchProject("demo-guanyinqiao", "观音桥项目", "重庆市江北区观音桥", 29.576104, 106.533919,
        listOf("1-1", "1-2", "2-1", "2-2")),
    PunchProject("demo-binjiang", "滨江华府", "重庆市南岸区滨江路", 29.5201, 106.5702,
        listOf("1-1", "1-2", "2-1", "2-2", "3-1", "3-2", "4-1", "4-2"), false),
)
/**
 * Same list instance as demoPunchProjects.
 */
val punchProjects = demoPunchProjects
/**
 * Linear search by id; returns null for any unknown id, including "other".
 */
fun findPunchProject(id: String): PunchProject? = demoPunchProjects.firstOrNull { it.id == id }
/**
 * A new SimpleDateFormat is built per call because the class is not thread-safe; it formats in the
 * device's default time zone.
 */
fun punchTime(time: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
    SimpleDateFormat(pattern, Locale.CHINA).format(Date(time))
/**
 * The extension and the top-level function would both compile to a static method taking (long,
 * String), so the extension needs a different JVM name.
 */
@JvmName("punchTimeOf")
fun Long.punchTime(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = punchTime(this, pattern)

/**
 * Throws IllegalArgumentException on an empty list. Example: sheets numbered A1 and A2 give issue
 * "A1 · cause1\n\nA2 · cause2"; elevators and ids are merged without duplicates in first-seen
 * order, and attachments are cleared.
 */
fun PunchVisit.withRepairSheets(sheets: List<PunchSheetReference>): PunchVisit {
    require(sheets.isNotEmpty()) { "请选择本次电子维修单" }
    return copy(
        elevators = sheets.flatMap { it.elevators }.distinct(),
        issue = sheets.joinToString("\n\n") { "${it.number} · ${it.cause}" },
        result = sheets.joinToString("\n\n") { "${it.number} · ${it.result}" },
        attachments = emptyList(),
        elevatorIds = sheets.flatMap { it.elevatorIds }.distinct(),
        repairSheets = sheets,
    )
}

/**
 * Nullable fields are written as JSONObject.NULL so the key always exists and the readers can test
 * it with isNull.
 */
internal fun visitJson(v: PunchVisit) = JSONObject()
    .put("id", v.id).put("projectId", v.projectId).put("workType", v.workType)
    .put("ticketId", v.ticketId ?: JSONObject.NULL).put("entry", photoJson(v.entry))
    .put("exit", v.exit?.let(::photoJson) ?: JSONObject.NULL)
    .put("elevators", JSONArray(v.elevators)).put("issue", v.issue).put("result", v.result)
    .put("attachments", JSONArray(v.attachments))
    .put("projectSnapshot", v.projectSnapshot?.let(::projectSnapshotJson) ?: JSONObject.NULL)
    .put("actor", v.actor)
    .put("elevatorIds", JSONArray(v.elevatorIds))
    .put("repairSheets", JSONArray(v.repairSheets.map(::sheetJson)))
    .put("synced", v.synced).put("otherDescription", v.otherDescription)

/**
 * Missing latitude, longitude, accuracy or measuredAt throws JSONException; records without mock
 * or coordinateSystem read as false and "wgs84".
 */
private fun JSONObject.readPosition(): Position {
    val latitude = getDouble("latitude")
    val longitude = getDouble("longitude")
    val accuracy = getDouble("accuracy").toFloat()
    val measuredAt = getLong("measuredAt")
    val address = if (isNull("address")) null else getString("address")
    val mock = optBoolean("mock")
    val coordinateSystem = optString("coordinateSystem", "wgs84")
    return Position(latitude, longitude, accuracy, measuredAt, address, mock, coordinateSystem)
}

private fun positionJson(p: Position) = JSONObject()
    .put("latitude", p.latitude).put("longitude", p.longitude)
    .put("accuracy", p.accuracy).put("measuredAt", p.measuredAt)
    .put("address", p.address ?: JSONObject.NULL).put("mock", p.mock)
    .put("coordinateSystem", p.coordinateSystem)

private fun photoJson(p: PunchPhoto) = JSONObject().put("path", p.path).put("time", p.time)
    .put("position", p.position?.let(::positionJson) ?: JSONObject.NULL)
    .put("abnormal", p.abnormal).put("reason", p.reason ?: JSONObject.NULL)
    .put("watermark", p.watermark)

private fun sheetJson(s: PunchSheetReference) = JSONObject()
    .put("id", s.id).put("number", s.number).put("elevatorIds", JSONArray(s.elevatorIds))
    .put("elevators", JSONArray(s.elevators)).put("cause", s.cause).put("result", s.result)
    .put("parts", s.parts).put("outcome", s.outcome)
    .put("signedAt", s.signedAt ?: JSONObject.NULL).put("shareUrl", s.shareUrl)

/**
 * Absent elevator arrays become empty lists through strings(); the other string fields are
 * required.
 */
private fun readSheet(o: JSONObject) = PunchSheetReference(
    id = o.getString("id"), number = o.getString("number"),
    elevatorIds = o.optJSONArray("elevatorIds").strings(), elevators = o.optJSONArray("elevators").strings(),
    cause = o.getString("cause"), result = o.getString("result"), parts = o.getString("parts"),
    outcome = o.getString("outcome"),
    signedAt = if (o.isNull("signedAt")) null else o.getLong("signedAt"),
    shareUrl = o.getString("shareUrl"),
)

private fun JSONObject.readPhoto() = PunchPhoto(
    getString("path"), getLong("time"), optJSONObject("position")?.readPosition(),
    getBoolean("abnormal"), if (isNull("reason")) null else getString("reason"),
    getString("watermark"))

/**
 * A null array yields an empty list; each element must be a string.
 */
private fun JSONArray?.strings() = this?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()

/**
 * The receiver is only the default for o. entry is required, exit and projectSnapshot may be
 * absent, issue, result and otherDescription default to empty, actor falls back to a fixed name,
 * and synced defaults to false.
 */
fun JSONObject.readVisit(o: JSONObject = this) = PunchVisit(o.getString("id"), o.getString("projectId"), o.getString("workType"),
    if (o.isNull("ticketId")) null else o.getString("ticketId"), o.getJSONObject("entry").readPhoto(),
    o.optJSONObject("exit")?.readPhoto(), o.optJSONArray("elevators").strings(),
    o.optString("issue"), o.optString("result"), o.optJSONArray("attachments").strings(),
    o.optJSONObject("projectSnapshot")?.readProjectSnapshot(), o.optString("actor", "张伟"),
    o.optJSONArray("elevatorIds").strings(),
    o.optJSONArray("repairSheets")?.let { a -> List(a.length()) { readSheet(a.getJSONObject(it)) } }.orEmpty(),
    synced = o.optBoolean("synced"), otherDescription = o.optString("otherDescription"))

/** WGS-84 转 GCJ-02 坐标偏移；中国范围以外的坐标原样返回。 */
internal fun gcjCoordinates(latitude: Double, longitude: Double): Pair<Double, Double> {
    // Outside this latitude and longitude box the input is returned with no offset.
    if (longitude !in 72.004..137.8347 || latitude !in 0.8293..55.8271) return latitude to longitude
    // x and y are the input's offsets from longitude 105 and latitude 35, feeding two
    // polynomial-plus-sine series.
    val x = longitude - 105.0
    val y = latitude - 35.0
    var lat = -100 + 2 * x + 3 * y + .2 * y * y + .1 * x * y + .2 * sqrt(abs(x))
    lat += (20 * sin(6 * x * Math.PI) + 20 * sin(2 * x * Math.PI)) * 2 / 3
    lat += (20 * sin(y * Math.PI) + 40 * sin(y / 3 * Math.PI)) * 2 / 3
    lat += (160 * sin(y / 12 * Math.PI) + 320 * sin(y / 30 * Math.PI)) * 2 / 3
    var lon = 300 + x + 2 * y + .1 * x * x + .1 * x * y + .1 * sqrt(abs(x))
    lon += (20 * sin(6 * x * Math.PI) + 20 * sin(2 * x * Math.PI)) * 2 / 3
    lon += (20 * sin(x * Math.PI) + 40 * sin(x / 3 * Math.PI)) * 2 / 3
    lon += (150 * sin(x / 12 * Math.PI) + 300 * sin(x / 30 * Math.PI)) * 2 / 3
    // Converts the two series from metres to degrees, with the latitude term using magic times its
    // square root and the longitude term scaled by cos of the input latitude.
    val radian = latitude / 180 * Math.PI
    val magic = 1 - .00669342162296594323 * sin(radian) * sin(radian)
    val sqrtMagic = sqrt(magic)
    lat = lat * 180 / (6_335_552.717000426 / (magic * sqrtMagic) * Math.PI)
    lon = lon * 180 / (6_378_245 / sqrtMagic * cos(radian) * Math.PI)
    return latitude + lat to longitude + lon
}

/** 由 GCJ-02 坐标迭代五次反算 WGS-84 坐标。 */
internal fun wgsCoordinates(latitude: Double, longitude: Double): Pair<Double, Double> {
    var wgsLat = latitude
    var wgsLon = longitude
    // Fixed-point iteration: each pass applies the forward transform to the current guess and
    // subtracts its error from the target; outside the box the error is zero, so the input comes
    // back unchanged.
    repeat(5) {
        val (gcjLat, gcjLon) = gcjCoordinates(wgsLat, wgsLon)
        wgsLat -= gcjLat - latitude
        wgsLon -= gcjLon - longitude
    }
    return wgsLat to wgsLon
}

/**
 * checkinRadiusM is stored under "radius", which readProjectSnapshot reads back with a default of
 * 400.
 */
private fun projectSnapshotJson(p: PunchProject) = JSONObject()
    .put("id", p.id).put("name", p.name).put("address", p.address)
    .put("lat", p.lat).put("lon", p.lon).put("elevators", JSONArray(p.elevators))
    .put("assigned", p.assigned).put("radius", p.checkinRadiusM)
    .put("hasCoordinates", p.hasCoordinates).put("coordinateSystem", p.coordinateSystem)
    .put("elevatorDetails", JSONArray(p.elevatorDetails.map {
        JSONObject().put("id", it.id).put("label", it.label)
    }))

private fun JSONObject.readProjectSnapshot() = PunchProject(
    getString("id"), getString("name"), getString("address"), getDouble("lat"), getDouble("lon"),
    optJSONArray("elevators").strings(), optBoolean("assigned"), checkinRadiusM = optInt("radius", 400),
    hasCoordinates = optBoolean("hasCoordinates"),
    coordinateSystem = optString("coordinateSystem", "gcj02"),
    elevatorDetails = optJSONArray("elevatorDetails")?.let { elevators ->
        List(elevators.length()) {
            val item = elevators.getJSONObject(it)
            // Only id and label are stored, so every other field of a restored elevator is empty,
            // null or false.
            ProjectElevator(item.getString("id"), item.getString("label"), "", null, null, null, null, "",
                null, false, false, false)
        }
    }.orEmpty())

/**
 * Server visits win and are marked synced, but reuse local photo and attachment paths where those
 * files still exist.
 */
fun mergeServerVisits(local: List<PunchVisit>, remote: List<PunchVisit>): List<PunchVisit> {
    val localById = local.associateBy { it.id }
    val syncedRemote = remote.map { server ->
        val old = localById[server.id]
        // Keeps the local path only when that file is still on disk; otherwise the server photo's
        // path stands.
        fun PunchPhoto.mergePhoto(previous: PunchPhoto?): PunchPhoto =
            if (previous != null && File(previous.path).isFile) copy(path = previous.path) else this
        server.copy(
            entry = server.entry.mergePhoto(old?.entry),
            exit = server.exit?.mergePhoto(old?.exit),
            attachments = old?.attachments?.takeIf { previous ->
                previous.size == server.attachments.size && previous.none { path -> !File(path).isFile }
            } ?: server.attachments,
            synced = true,
        )
    }
    // Local records whose id is on the server are always replaced by the server copy.
    val serverIds = remote.map { it.id }.toSet()
    // 服务器上存在尚未出卡的记录时，本地只保留已出卡的记录。
    val serverHasStarted = remote.any { it.exit == null }
    // 本地保留服务器没有且尚未同步的记录。
    val unsyncedLocal = local.filter {
        // Example: if the server has a visit with no exit, a local unsynced visit also lacking an
        // exit is dropped, while one with an exit is kept.
        it.id !in serverIds && !it.synced && (!serverHasStarted || it.exit != null)
    }
    // sortedBy is stable, so on equal entry times server records stay ahead of local ones.
    return (syncedRemote + unsyncedLocal).sortedBy { it.entry.time }
}

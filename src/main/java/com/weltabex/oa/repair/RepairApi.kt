/*
 * Wraps the mobile repair endpoints: paging through the order list, loading one order, creating
 * orders, posting actions, and downloading order photos. Each request goes through AuthApi.request
 * with the session token. Each returned order passes through parse, which merges it with the
 * bootstrap project data. create, update and visit build their payloads from local objects and
 * attach photos encoded by photos; update and visit post through action, and visit first reloads
 * the order with detail.
 */
package com.weltabex.oa.repair

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchKind
import com.weltabex.oa.punch.PunchProject
import com.weltabex.oa.punch.PunchVisit

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class RepairApi(val session: AuthSession, private val data: BootstrapData) {
  private val api = AuthApi()

  /**
   * Keeps requesting pages until next_page is null and returns all pages together. For example,
   * page 1 with next_page 2, then page 2 with next_page null, returns the orders from both pages.
   */
  suspend fun list(): List<RepairOrder> {
    val orders = mutableListOf<RepairOrder>()
    var page = 1
    while (true) {
      val response = api.request("mobile/repairs?page=$page", "GET", token = session.token)
      val current = response.getJSONArray("orders")
      for (i in 0 until current.length()) {
        orders += parse(current.getJSONObject(i))
      }
      if (response.isNull("next_page")) return orders
      page = response.getInt("next_page")
    }
  }

  suspend fun detail(id: String): RepairOrder {
    val response = api.request("mobile/repairs/$id", "GET", token = session.token)
    return parse(response.getJSONObject("order"))
  }

  suspend fun create(order: RepairOrder): RepairOrder {
    // requireNotNull throws IllegalArgumentException when the project id or the elevator label is
    // missing from the bootstrap data.
    val project = requireNotNull(data.projects.find { it.id == order.projectId })
    val elevator = requireNotNull(project.elevatorDetails.find { it.label == order.elevator })
    val assignees = data.employees.filter { it.name == order.assignee }
    // The signed-in user's own display name maps to their employeeId even if other employees share
    // it. Any other name must match exactly one employee; zero or several matches throw.
    val assigneeId = when {
      order.assignee == session.user.displayName -> session.user.employeeId
      assignees.size == 1 -> assignees.single().id
      else -> throw IllegalArgumentException("存在同名员工，请由经理分配")
    }
    val payload = JSONObject()
      .put("id", order.id)
      .put("elevator_id", elevator.id)
      .put("assignee_id", assigneeId)
      .put("reported_at", order.reportedAt)
      .put("issue", order.issue)
    // Attachments from every event are flattened into one photo list.
    payload.put("photos", photos(order.events.flatMap { it.attachments }))
    val response = api.request("mobile/repairs/create", "POST", payload, session.token)
    return parse(response.getJSONObject("order"))
  }

  /**
   * Shared POST for all order actions; the server's copy of the order is parsed and returned.
   */
  suspend fun action(order: RepairOrder, payload: JSONObject): RepairOrder {
    val response = api.request("mobile/repairs/${order.id}/actions", "POST", payload, session.token)
    return parse(response.getJSONObject("order"))
  }

  /**
   * Describes the newest event of updated; last() throws NoSuchElementException when updated has
   * no events.
   */
  suspend fun update(old: RepairOrder, updated: RepairOrder, requestId: String): RepairOrder {
    val event = updated.events.last()
    // A part request counts as new only if the previous order did not contain it yet
    val addedPart = updated.parts.lastOrNull()?.takeIf { part -> old.parts.none { it.id == part.id } }
    // With a new part the action is "part" and content is the part's purpose; otherwise it is
    // "supplement" with the event detail.
    val payload = JSONObject()
      .put("id", requestId)
      .put("action", if (addedPart == null) "supplement" else "part")
      .put("content", if (addedPart == null) event.detail else addedPart.purpose)
      .put("reason", event.reason)
      .put("result", event.result)
    payload.put("photos", photos(event.attachments))
    if (addedPart != null) payload.put("name", addedPart.name).put("model", addedPart.model).put("quantity", addedPart.quantity)
    // Posts against the old order's id.
    return action(old, payload)
  }

  suspend fun visit(record: PunchVisit, kind: PunchKind): RepairOrder {
    // Needs a ticketId, and for EXIT a non-null exit record; either missing throws before anything
    // is sent.
    val order = detail(requireNotNull(record.ticketId))
    val watermark = if (kind == PunchKind.ENTRY) record.entry else requireNotNull(record.exit)
    // ENTRY sends only the watermark photo. EXIT also sends each receipt path, stamped with the
    // exit time.
    val attachments = buildList {
      add(RepairAttachment(title = "${kind.label}水印照片", path = watermark.path, category = "打卡", time = watermark.time, actor = record.actor))
      if (kind == PunchKind.EXIT) {
        addAll(record.attachments.map { RepairAttachment(title = "维修单据", path = it, category = "单据", time = watermark.time, actor = record.actor) })
      }
    }
    // Deterministic id so that a repeated submission of the same punch is recognised
    val actionId = UUID.nameUUIDFromBytes("${record.id}:${kind.name}".toByteArray()).toString()
    val payload = JSONObject()
      .put("id", actionId)
      .put("action", if (kind == PunchKind.ENTRY) "visit_entry" else "visit_exit")
      .put("visit_id", record.id)
      .put("time", watermark.time)
      .put("content", if (kind == PunchKind.ENTRY) "进入${record.project.name}处理维修工单" else "完成本次现场工作，电梯：${record.elevators.joinToString("、")}")
      .put("reason", record.issue)
      .put("result", record.result)
      .put("elevator_ids", JSONArray(record.elevatorIds))
      .put("watermark", watermark.watermark)
      .put("exception", watermark.reason ?: "")
    payload.put("photos", photos(attachments))
    // Position is optional; when present, the coordinates are sent as latitude and longitude.
    watermark.position?.let {
      val (latitude, longitude) = it.wgs84Coordinates()
      payload.put("position", JSONObject().put("latitude", latitude).put("longitude", longitude))
    }
    return action(order, payload)
  }

  /**
   * Runs on the IO dispatcher. An id that is not a UUID throws IllegalArgumentException before any
   * connection opens. Redirects are not followed, so any non-200 response, redirects included,
   * throws. An undecodable body throws, and the connection is always disconnected.
   */
  suspend fun photo(id: String): Bitmap = withContext(Dispatchers.IO) {
    require(runCatching { UUID.fromString(id) }.isSuccess)
    val connection = (URL("https://oa.example/api/v1/mobile/repair-photos/$id/").openConnection() as HttpURLConnection).apply {
      instanceFollowRedirects = false
      connectTimeout = 12_000
      readTimeout = 20_000
      setRequestProperty("Authorization", "Bearer ${session.token}")
    }
    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) error("图片加载失败，请重试")
      requireNotNull(connection.inputStream.use { BitmapFactory.decodeStream(it) })
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Photos whose paths start with remote: or asset: are rejected, so only local files are sent.
   */
  internal suspend fun photos(items: List<RepairAttachment>): JSONArray = withContext(Dispatchers.IO) {
    JSONArray(items.map { attachment ->
      require(!attachment.path.startsWith("remote:") && !attachment.path.startsWith("asset:")) { "请选择本机拍摄的照片" }
      // The bounds-only decode reads the dimensions without allocating pixels.
      val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
      android.graphics.BitmapFactory.decodeFile(attachment.path, bounds)
      require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取照片，请重新选择" }
      var sampleSize = 1
      // Doubles the sample size until the longest side is at most 1800. A 4000 px side gives 2000
      // at 2, then 1000 at 4, so 4 is used.
      while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1800) sampleSize *= 2
      val bitmap = requireNotNull(android.graphics.BitmapFactory.decodeFile(
        attachment.path,
        android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize },
      ))
      val bytes = ByteArrayOutputStream().also {
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it)
      }.toByteArray()
      // The bitmap is recycled as soon as its JPEG bytes exist.
      bitmap.recycle()
      require(bytes.size <= 1_200_000) { "照片过大，请选择较小图片" }
      // NO_WRAP keeps the Base64 text on a single line.
      JSONObject().put("title", attachment.title).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
    })
  }

  /**
   * Missing required keys throw JSONException. A project not in the bootstrap data gets a
   * placeholder built from projectName and the order's one elevator. A null assigneeId becomes an
   * empty string, and a missing suggestedAssignee becomes empty through optString.
   */
  internal fun parse(json: JSONObject): RepairOrder {
    val order = orderFrom(json)
    return order.copy(
      projectSnapshot = data.projects.find { it.id == order.projectId } ?: PunchProject(
        order.projectId, json.getString("projectName"), "", 0.0, 0.0, listOf(order.elevator),
        assigned = false,
      ),
      number = json.getString("number"),
      remote = true,
      canAct = json.getBoolean("canAct"),
      canManage = json.getBoolean("canManage"),
      version = json.getString("updatedAt"),
      status = json.getString("status"),
      assigneeId = if (json.isNull("assigneeId")) "" else json.getString("assigneeId"),
      suggestedAssignee = json.optString("suggestedAssignee"),
    )
  }
}

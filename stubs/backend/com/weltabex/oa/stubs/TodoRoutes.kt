/*
 * Backend stand-in (not the company's server): the to-dos. Managers assign them to employees and
 * follow them up; a worker reads only the ones assigned to them. Every change is kept as an event
 * with its actor, time and photos; photos are stored here and served on portal.example at the url
 * the task gives. An edit must carry the task's current version. "Today" is the Asia/Shanghai date.
 */
package com.weltabex.oa.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

private val shanghai = ZoneId.of("Asia/Shanghai")

/** The to-dos of one store: tasks by id, photo bytes by id, and the request ids already taken. */
internal class TodoBook {
    val tasks = LinkedHashMap<String, JSONObject>()
    val photos = HashMap<String, ByteArray>()
    val requests = HashMap<String, String>()
}

private val books = Collections.synchronizedMap(WeakHashMap<BackendStore, TodoBook>())
internal val BackendStore.todoBook: TodoBook get() = books.getOrPut(this) { TodoBook() }

private fun now() = OffsetDateTime.now(shanghai).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/** The task as the app reads it, with the figures that depend on today. */
private fun view(task: JSONObject): JSONObject {
    val today = LocalDate.now(shanghai).toString()
    val due = task.opt("due_date") as? String ?: task.getString("planned_date")
    val pending = task.getString("status") == "pending"
    val overdueDays = if (pending && due < today) ChronoUnit.DAYS.between(LocalDate.parse(due), LocalDate.parse(today)).toInt() else 0
    return JSONObject(task.toString()).put("overdue", overdueDays > 0).put("overdue_days", overdueDays)
}

private fun BackendServer.Call.visible(task: JSONObject) =
    account.role != "worker" || task.getString("assignee_id") == account.employeeId

private fun BackendServer.Call.task(book: TodoBook): JSONObject =
    book.tasks[groups[0]]?.takeIf { visible(it) } ?: throw BackendServer.Failure(404, "待办不存在")

/** Stores each {title, data} photo and returns the task's photo entries. */
private fun savePhotos(book: TodoBook, photos: JSONArray?): JSONArray = JSONArray(
    (0 until (photos?.length() ?: 0)).map { index ->
        val id = UUID.randomUUID().toString()
        book.photos[id] = Base64.getDecoder().decode(photos!!.getJSONObject(index).getString("data"))
        JSONObject().put("id", id).put("url", "/api/v1/mobile/todos/photos/$id/")
    },
)

private fun event(task: JSONObject, action: String, actor: String, photos: JSONArray = JSONArray(), note: String = "") {
    // The snapshot of the task after the change, with the note the action carried.
    val data = JSONObject(task.toString()).apply { remove("events"); remove("photos") }.put("progress_note", note)
    task.getJSONArray("events").put(JSONObject().put("action", action).put("actor", actor).put("time", now()).put("data", data).put("photos", photos))
}

/** Copies the form's fields (title, assignee, dates, interval, project) onto the task. */
private fun BackendStore.fill(task: JSONObject, body: JSONObject) {
    val title = body.optString("title").trim()
    if (title.isEmpty()) throw BackendServer.Failure(400, "请填写任务标题")
    val assignee = BackendSeed.accounts().firstOrNull { it.employeeId == body.getString("assignee_id") }
        ?: throw BackendServer.Failure(400, "请选择员工")
    val projectId = if (body.isNull("project_id")) null else body.getString("project_id")
    val project = (0 until projects.length()).map { projects.getJSONObject(it) }.firstOrNull { it.getString("id") == projectId }
    task.put("title", title).put("description", body.optString("description").trim())
        .put("reassigned", task.has("assignee_id") && task.getString("assignee_id") != assignee.employeeId)
        .put("assignee_id", assignee.employeeId).put("assignee", assignee.name).put("assignee_name", assignee.name)
        .put("planned_date", LocalDate.parse(body.getString("planned_date")).toString())
        .put("due_date", if (body.isNull("due_date")) JSONObject.NULL else LocalDate.parse(body.getString("due_date")).toString())
        .put("update_interval_days", body.optInt("update_interval_days"))
        .put("project_id", project?.getString("id") ?: JSONObject.NULL).put("project_name", project?.getString("name") ?: "")
}

internal fun BackendServer.todoRoutes() {
    route("GET", "/api/v1/mobile/todos/") { call ->
        val book = store.todoBook
        val start = LocalDate.parse(call.query["start"].orEmpty()).toString()
        val end = LocalDate.parse(call.query["end"].orEmpty()).toString()
        synchronized(book) {
            val mine = book.tasks.values.filter { call.visible(it) }.map(::view)
            // Open tasks show from their planned date on; ended ones in the week they were planned.
            val week = mine.filter { task ->
                task.getString("planned_date") <= end && (task.getString("status") == "pending" || task.getString("planned_date") >= start)
            }
            JSONObject().put("tasks", JSONArray(week))
                .put("pending_count", mine.count { it.getString("status") == "pending" })
                .put("overdue_count", mine.count { it.getBoolean("overdue") })
        }
    }
    route("GET", "/api/v1/mobile/todos/options/") { call ->
        call.account
        JSONObject()
            .put("employees", JSONArray(BackendSeed.accounts().map { JSONObject().put("id", it.employeeId).put("name", it.name).put("region", "重庆") }))
            .put("projects", JSONArray((0 until store.projects.length()).map { store.projects.getJSONObject(it) }.map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) }))
    }
    route("GET", "/api/v1/mobile/todos/photos/([^/]+)/") { call ->
        call.account
        BackendServer.Reply(200, store.todoBook.photos[call.groups[0]] ?: throw BackendServer.Failure(404, "照片不存在"), "image/jpeg")
    }
    route("GET", "/api/v1/mobile/todos/([^/]+)/") { call ->
        val book = store.todoBook
        synchronized(book) {
            val task = call.task(book)
            // The assignee's first reading is recorded as viewed.
            if (task.getString("assignee_id") == call.account.employeeId && task.isNull("viewed_at")) {
                task.put("viewed_at", now())
                event(task, "viewed", call.account.name)
            }
            JSONObject().put("task", view(task))
        }
    }
    route("POST", "/api/v1/mobile/todos/create/") { call ->
        if (call.account.role == "worker") throw BackendServer.Failure(403, "无权派发待办")
        val book = store.todoBook
        synchronized(book) {
            // A repeated request (same request_id) answers with the task it made the first time.
            val repeat = book.requests[call.body.optString("request_id")]?.let { book.tasks[it] }
            if (repeat != null) return@route JSONObject().put("task", view(repeat))
            val task = JSONObject().put("id", UUID.randomUUID().toString()).put("status", "pending").put("version", 1)
                .put("creator_name", call.account.name).put("created_at", now()).put("completed_at", JSONObject.NULL)
                .put("cancelled_at", JSONObject.NULL).put("completion_note", "").put("viewed_at", JSONObject.NULL)
                .put("claimed_at", JSONObject.NULL).put("last_progress_at", JSONObject.NULL).put("latest_progress_note", "")
                .put("needs_coordination", false).put("photos", JSONArray()).put("events", JSONArray())
            store.fill(task, call.body)
            event(task, "created", call.account.name)
            book.tasks[task.getString("id")] = task
            call.body.optString("request_id").takeIf { it.isNotEmpty() }?.let { book.requests[it] = task.getString("id") }
            JSONObject().put("task", view(task))
        }
    }
    route("POST", "/api/v1/mobile/todos/([^/]+)/actions/") { call ->
        val book = store.todoBook
        val body = call.body
        val actor = call.account.name
        synchronized(book) {
            val task = call.task(book)
            val action = body.optString("action")
            if (task.getString("status") != "pending") throw BackendServer.Failure(400, "待办已结束")
            when (action) {
                "update" -> {
                    if (call.account.role == "worker") throw BackendServer.Failure(403, "无权修改待办")
                    if (body.optInt("version") != task.getInt("version")) throw BackendServer.Failure(409, "待办已被他人修改，请刷新后重试")
                    store.fill(task, body)
                    event(task, "updated", actor)
                }
                "progress", "complete" -> {
                    val photos = savePhotos(book, body.optJSONArray("photos"))
                    val note = body.optString(if (action == "progress") "progress_note" else "completion_note").trim()
                    if (task.isNull("claimed_at")) task.put("claimed_at", now())
                    if (action == "progress") {
                        task.put("last_progress_at", now()).put("latest_progress_note", note)
                            .put("needs_coordination", body.optBoolean("needs_coordination"))
                    } else {
                        task.put("status", "completed").put("completed_at", now()).put("completion_note", note)
                        for (index in 0 until photos.length()) task.getJSONArray("photos").put(photos.get(index))
                    }
                    event(task, if (action == "progress") "progress" else "completed", actor, photos, note)
                }
                "cancel" -> {
                    if (call.account.role == "worker") throw BackendServer.Failure(403, "无权取消待办")
                    task.put("status", "cancelled").put("cancelled_at", now())
                    event(task, "cancelled", actor)
                }
                else -> throw BackendServer.Failure(400, "未知操作")
            }
            task.put("version", task.getInt("version") + 1)
            JSONObject().put("task", view(task))
        }
    }
}

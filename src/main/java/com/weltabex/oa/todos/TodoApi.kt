package com.weltabex.oa.todos

import android.graphics.Bitmap
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.management.ManagementApi
import com.weltabex.oa.management.objects
import com.weltabex.oa.management.shiftDay
import com.weltabex.oa.repair.RepairApi
import com.weltabex.oa.repair.RepairAttachment
import org.json.JSONObject

class TodoApi(private val session: AuthSession, private val data: BootstrapData) : TodoSource {
    private val auth = AuthApi()
    private val media = ManagementApi(session, data)

    override suspend fun week(start: String): TodoWeek {
        // The end date is shiftDay(start, 6), so the query covers start and the six days after it.
        val body = auth.request("mobile/todos?follow_up=1&start=$start&end=${shiftDay(start, 6)}", "GET", token = session.token)
        // getJSONArray and getInt throw if "tasks" or either count is absent, so a partial reply
        // fails instead of giving zeros.
        val tasks = body.getJSONArray("tasks").objects().map { todoFromJson(it) }
        return TodoWeek(tasks, body.getInt("pending_count"), body.getInt("overdue_count"))
    }

    override suspend fun options(): TodoOptions {
        val body = auth.request("mobile/todos/options", "GET", token = session.token)
        // Only region uses optString, so it may be missing, while a missing id or name throws.
        val people = body.getJSONArray("employees").objects().map { TodoPerson(it.getString("id"), it.getString("name"), it.optString("region")) }
        val projects = body.getJSONArray("projects").objects().map { it.getString("id") to it.getString("name") }
        return TodoOptions(people, projects)
    }

    override suspend fun detail(id: String): TodoItem {
        val body = auth.request("mobile/todos/$id", "GET", token = session.token)
        return todoFromJson(body.getJSONObject("task"))
    }

    override suspend fun create(payload: JSONObject): TodoItem {
        val body = auth.request("mobile/todos/create", "POST", payload, session.token)
        return todoFromJson(body.getJSONObject("task"))
    }

    override suspend fun action(id: String, payload: JSONObject, photos: List<String>): TodoItem {
        // The caller's payload is changed in place, and it gains "photos" only when at least one
        // path is given.
        if (photos.isNotEmpty()) {
            val repair = RepairApi(session, data)
            // An action of "progress" gets the progress-photo title; any other or missing action
            // gets the completion title.
            val uploaded = photos.map { RepairAttachment(title = if (payload.optString("action") == "progress") "进展照片" else "完成照片", path = it, category = "site", time = System.currentTimeMillis(), actor = session.user.displayName, demo = false) }
            payload.put("photos", repair.photos(uploaded))
        }
        val body = auth.request("mobile/todos/$id/actions", "POST", payload, session.token, 30_000)
        return todoFromJson(body.getJSONObject("task"))
    }

    override suspend fun image(path: String): Bitmap? = media.image(path)
}

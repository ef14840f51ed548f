/*
 * Declares suspending calls for options, a week of tasks, one task, creating and acting on tasks,
 * and images.
 */
package com.weltabex.oa.todos

import android.graphics.Bitmap

import org.json.JSONException
import org.json.JSONObject

interface TodoSource {
    suspend fun options(): TodoOptions
    suspend fun week(start: String): TodoWeek
    suspend fun detail(id: String): TodoItem
    @Throws(JSONException::class)
    suspend fun create(payload: JSONObject): TodoItem
    /**
     * photos defaults to empty, so callers may omit it.
     */
    @Throws(JSONException::class)
    suspend fun action(id: String, payload: JSONObject, photos: List<String> = emptyList()): TodoItem
    suspend fun image(path: String): Bitmap?
}

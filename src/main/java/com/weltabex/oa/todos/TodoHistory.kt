package com.weltabex.oa.todos

import org.json.JSONObject

/**
 * photos defaults to empty, so entries without photos can leave it out.
 */
data class TodoHistory(val action: String, val actor: String, val time: String, val snapshot: JSONObject, val photos: List<TodoPhoto> = emptyList())

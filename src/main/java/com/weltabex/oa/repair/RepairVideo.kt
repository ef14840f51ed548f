package com.weltabex.oa.repair

import java.io.Serializable

/**
 * Serializable works because every field is a String or primitive; new fields must stay
 * serializable.
 */
data class RepairVideo(val path: String, val poster: String, val durationMs: Long, val bytes: Long, val sourceBytes: Long, val width: Int, val height: Int, val sha256: String, val md5: String, val hasAudio: Boolean) : Serializable

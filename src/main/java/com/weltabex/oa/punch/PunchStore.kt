/*
 * Stores punch visits as a JSON array in the app's files directory, with a separate file holding
 * one pending submission and its kind. Each write goes to a temp file, is synced to disk, then
 * renamed onto the target, so the target is replaced whole rather than rewritten in place.
 * Rejected pending submissions and the existing visit file can be set aside under new names.
 */
package com.weltabex.oa.punch

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PunchStore(private val context: Context, private val name: String = "punch_visits") {
    private val file = File(context.filesDir, "$name.json")

    fun load(): List<PunchVisit> {
        // No file yet means no visits, while a malformed file makes the JSON parser throw.
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return buildList {
            for (index in 0 until array.length()) {
                add(array.getJSONObject(index).readVisit())
            }
        }
    }

    /**
     * Returns null when nothing is pending. A stored kind that matches no PunchKind name makes
     * valueOf throw.
     */
    fun pending(): Pair<PunchKind, PunchVisit>? =
        File(context.filesDir, "${name}_pending.json").takeIf(File::exists)?.let { item ->
            val payload = JSONObject(item.readText())
            PunchKind.valueOf(payload.getString("kind")) to payload.getJSONObject("visit").readVisit()
        }

    fun savePending(kind: PunchKind, visit: PunchVisit) {
        val target = File(context.filesDir, "${name}_pending.json")
        val temp = File(context.filesDir, "${name}_pending.tmp")
        temp.outputStream().use { stream ->
            stream.write(JSONObject().put("kind", kind.name).put("visit", visitJson(visit)).toString().toByteArray())
            stream.fd.sync()
        }
        if (!temp.renameTo(target)) error("提交记录无法保存，请重试")
    }

    fun clearPending() {
        File(context.filesDir, "${name}_pending.json").delete()
    }

    fun preserveRejectedPending() {
        val rejected = File(context.filesDir, "${name}_pending.json")
        if (rejected.exists()) {
            // The millisecond suffix puts each rejected submission in its own file, so earlier
            // ones are not overwritten.
            val preserved = File(context.filesDir, "${name}_rejected_${System.currentTimeMillis()}.json")
            if (!rejected.renameTo(preserved)) error("未提交记录无法保留")
        }
    }

    fun preserveLegacy() {
        val backup = File(context.filesDir, "${name}_legacy.json")
        // Copies only once: an existing backup is never replaced, so it keeps the first snapshot.
        if (file.exists() && !backup.exists()) file.copyTo(backup)
    }

    fun save(visits: List<PunchVisit>) {
        // At most one visit may have no exit. For example, two open visits throw before anything
        // is written.
        require(visits.count { it.exit == null } <= 1) { "只能有一条进行中的入场记录" }
        val temp = File(context.filesDir, "$name.tmp")
        temp.outputStream().use { stream ->
            stream.write(JSONArray(visits.map(::visitJson)).toString().toByteArray())
            stream.fd.sync()
        }
        if (!temp.renameTo(file)) error("打卡记录保存失败，请重试")
    }

}

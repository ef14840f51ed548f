/*
 * Keeps repair orders as one JSON array in the app's files directory. When the file is missing,
 * load saves the demo samples or an empty list first. save writes through a synced temp file and
 * then renames it.
 */
package com.weltabex.oa.repair

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray

class RepairStore(context: Context, name: String = "repair_orders", private val demo: Boolean = true) {
    private val file = File(context.filesDir, "$name.json")

    fun load(): List<RepairOrder> {
        if (!file.exists()) return (if (demo) sampleRepairs() else emptyList()).also(::save)
        return JSONArray(file.readText()).let { array -> List(array.length()) { index -> orderFrom(array.getJSONObject(index)) } }
    }

    /**
     * Duplicate ids throw IllegalArgumentException before anything is written.
     */
    fun save(orders: List<RepairOrder>) { require(orders.map { it.id }.distinct().size == orders.size)
        // 先写临时文件并同步到磁盘，再改名替换
        val tmp = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(tmp).use { it.write(JSONArray(orders.map(::orderJson)).toString().toByteArray()); it.fd.sync() }
        // A failed rename throws IllegalStateException with this message.
        check(tmp.renameTo(file)) { "工单保存失败，请重试" }
    }
}

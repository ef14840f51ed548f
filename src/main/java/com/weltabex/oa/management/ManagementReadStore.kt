package com.weltabex.oa.management

import android.content.Context
import android.content.SharedPreferences

internal class ManagementReadStore(context: Context, userId: String) {
    /**
     * One preferences file per user keeps read state apart between accounts.
     */
    private val prefs = context.getSharedPreferences("management_read_$userId", Context.MODE_PRIVATE)
    fun readIds(): Set<String> = prefs.getStringSet("ids", emptySet())!!.toSet()

    /** Adds one id to the stored ones; mark alone would overwrite them. */
    fun markRead(id: String) = mark(readIds() + id)

    fun mark(ids: Set<String>) {
        // Keeps the last 2000 ids in the set's iteration order; a failed write throws.
        check(prefs.edit().putStringSet("ids", ids.toList().takeLast(2000).toSet()).commit()) {
            "已读状态未保存"
        }
    }
}

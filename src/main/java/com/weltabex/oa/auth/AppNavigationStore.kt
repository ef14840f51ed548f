package com.weltabex.oa.auth

import android.content.Context
import android.content.SharedPreferences
import com.weltabex.oa.management.ManagementNotice

class AppNavigationStore(
    context: Context,
    userId: String,
    demo: Boolean = false,
) {
    private val preferences = context.getSharedPreferences("beon_navigation", Context.MODE_PRIVATE)
    /**
     * Keys are scoped by mode and user, so demo and company sessions never share saved state.
     */
    private val prefix = "${if (demo) "demo" else "company"}:$userId:"

    /**
     * Falls back to HOME when no tab is saved.
     */
    fun tab(): String =
        (preferences.getString(prefix + "tab", "HOME") ?: "HOME").let { saved ->
            // A saved CONTACTS tab is replaced by ACCOUNT and stored back.
            if (saved == "CONTACTS") {
                setTab("ACCOUNT")
                "ACCOUNT"
            } else {
                saved
            }
        }

    fun sheet(): String? = preferences.getString(prefix + "sheet", null)

    fun setTab(value: String) {
        // commit writes synchronously, so the value is stored before this returns.
        preferences.edit().putString(prefix + "tab", value).commit()
    }

    fun setSheet(value: String?) {
        preferences.edit().apply {
            if (value == null) remove(prefix + "sheet") else putString(prefix + "sheet", value)
        }.commit()
    }

    fun clear() {
        preferences.edit().remove(prefix + "tab").remove(prefix + "sheet").commit()
    }

    /**
     * Moves to what a management notice points at: its date, its tab and its target (a visit, an
     * employee's report, a sheet or a to-do); every other target is cleared first. An unknown type
     * keeps the tab. The tab shown is stored.
     */
    fun openNotice(
        notice: ManagementNotice,
        setDate: (String) -> Unit,
        setTab: (String) -> Unit,
        setVisit: (String?) -> Unit,
        setPerson: (String?) -> Unit,
        setSheet: (String?) -> Unit,
        setTodo: (String?) -> Unit,
    ) {
        setDate(notice.date)
        setVisit(null); setPerson(null); setSheet(null); setTodo(null)
        val tab = when (notice.type) {
            "visit" -> "HOME".also { setVisit(notice.targetId) }
            "report" -> "REPORT".also { setPerson(notice.targetId) }
            "todo" -> "TODOS".also { setTodo(notice.targetId) }
            "sheet" -> "TICKETS".also { setSheet(notice.targetId) }
            else -> null
        }
        if (tab != null) { setTab(tab); this.setTab(tab) }
    }
}

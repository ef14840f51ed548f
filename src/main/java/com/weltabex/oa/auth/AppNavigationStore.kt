package com.weltabex.oa.auth

import android.content.Context
import android.content.SharedPreferences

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
}

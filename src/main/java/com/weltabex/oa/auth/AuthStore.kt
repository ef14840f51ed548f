package com.weltabex.oa.auth

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the signed-in session in private preferences; the password is never stored. Reads and
 * writes are synchronous, because the application and the push receiver load it outside
 * composition.
 */
class AuthStore(context: Context) {
    private val preferences = context.getSharedPreferences("beon_auth", Context.MODE_PRIVATE)

    fun load(): AuthSession? = preferences.getString("session", null)?.let { saved ->
        // A session written by an older build, or with a role this build no longer knows, reads
        // as signed out.
        runCatching {
            val json = JSONObject(saved)
            AuthSession(userFromJson(json.getJSONObject("user")), json.getString("token"), json.optBoolean("demo"))
        }.getOrNull()
    }

    fun save(session: AuthSession) {
        val json = JSONObject().put("user", userToJson(session.user)).put("token", session.token).put("demo", session.demo)
        check(preferences.edit().putString("session", json.toString()).commit()) { "无法保存登录" }
    }

    fun clear() {
        preferences.edit().remove("session").commit()
    }
}

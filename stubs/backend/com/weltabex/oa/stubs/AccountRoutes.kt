/*
 * Backend stand-in (not the company's server): the account calls (password change, avatar upload
 * and download) and the managers' push-device binding, with the notice payload the server sends
 * through the push service to a bound device.
 */
package com.weltabex.oa.stubs

import java.util.Base64
import java.util.UUID
import org.json.JSONObject

internal fun BackendServer.accountRoutes() {
    route("POST", "/api/v1/auth/password/") { call ->
        val account = call.account
        if (call.body.optString("old_password") != account.password) throw BackendServer.Failure(400, "原密码不正确")
        val password = call.body.getString("new_password")
        require(password.isNotBlank()) { "新密码不能为空" }
        store.accounts.replaceAll { if (it.id == account.id) it.copy(password = password) else it }
        // Every session of the account ends, the caller's too: the app drops its token without a
        // logout and asks for a new login.
        store.revokeAll(account.id)
        JSONObject()
    }
    route("POST", "/api/v1/auth/avatar/") { call ->
        val account = call.account
        val bytes = Base64.getDecoder().decode(call.body.getString("data"))
        require(bytes.isNotEmpty() && bytes.size <= 512 * 1024) { "头像不能超过 512 KiB" }
        store.avatars[account.id] = bytes
        // A new address for each upload, so a client can tell the avatar changed.
        val updated = account.copy(avatarUrl = "https://oa.example/api/v1/auth/avatar/?v=${UUID.randomUUID()}")
        store.accounts.replaceAll { if (it.id == account.id) updated else it }
        JSONObject().put("user", updated.toJson())
    }
    route("GET", "/api/v1/auth/avatar/") { call ->
        val bytes = store.avatars[call.account.id] ?: throw BackendServer.Failure(404, "尚未上传头像")
        BackendServer.Reply(200, bytes, "image/jpeg")
    }
    route("POST", "/api/v1/mobile/management/push-device/") { call ->
        val registration = call.body.getString("registration_id")
        require(registration.isNotBlank()) { "缺少推送标识" }
        store.pushDevices[call.body.getString("installation_id")] = JSONObject()
            .put("account_id", call.account.id).put("registration_id", registration).put("enabled", call.body.getBoolean("enabled"))
        JSONObject()
    }
}

/**
 * The extras of a notice about staff activity for the device bound with this registration id,
 * addressed to the account that bound it and pointing at the newest record of that type the server
 * holds; null when no enabled device is bound with it or the server holds no such record.
 */
fun BackendStore.pushNotice(registrationId: String, type: String, title: String): String? {
    val device = pushDevices.values.firstOrNull { it.getString("registration_id") == registrationId && it.getBoolean("enabled") } ?: return null
    val record = managementNotices(accounts.first { it.id == device.getString("account_id") }).firstOrNull { it.getString("type") == type } ?: return null
    return record.put("recipient", device.getString("account_id")).put("title", title).toString()
}

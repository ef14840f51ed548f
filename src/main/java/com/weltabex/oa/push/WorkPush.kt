/*
 * Keeps push consent in private preferences, registers this device with the server and checks
 * incoming notice payloads against the signed-in manager. State flows carry the events:
 * consentChanged and incoming hold nanoTime stamps so every event is a new value, registration
 * holds the JPush ID once it is known, and opened holds the notice the user tapped. bind posts
 * nothing until a registration ID is available from the flow or the SDK.
 */
package com.weltabex.oa.push

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import cn.jpush.android.api.JPushInterface
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.management.ManagementNotice
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * notificationEnabled looks up this channel, and a channel whose importance is none counts as
 * disabled.
 */
const val WORK_CHANNEL = "beon_work_activity"

object WorkPush {
    val consentChanged = MutableStateFlow(0L)
    val registration = MutableStateFlow("")
    val incoming = MutableStateFlow(0L)
    val opened = MutableStateFlow<ManagementNotice?>(null)

    private fun prefs(context: Context) =
        context.getSharedPreferences("beon_push", Context.MODE_PRIVATE)

    fun hasConsent(context: Context) = prefs(context).getBoolean("enabled", false)

    fun isManager(session: AuthSession?) =
        session != null && !session.demo && session.user.role in setOf(AppRole.OWNER, AppRole.MANAGER)

    fun enable(context: Context) {
        // commit writes synchronously, so the consent is on disk before start runs and before the
        // receiver next reads hasConsent.
        prefs(context).edit().putBoolean("enabled", true).commit()
        consentChanged.value = System.nanoTime()
        start(context)
    }

    fun stop(
        context: Context,
        forgetConsent: Boolean = false,
    ) {
        // apply writes asynchronously. Consent is kept unless forgetConsent is set, so a later
        // launch may start push again.
        if (forgetConsent) prefs(context).edit().putBoolean("enabled", false).apply()
        opened.value = null
        NotificationManagerCompat.from(context).cancelAll()
    }

    fun installation(context: Context): String {
        val store = prefs(context)
        // A random UUID is made once and stored, so every bind sends the same installation ID.
        return store.getString("installation", null) ?: UUID.randomUUID().toString().also {
            store.edit().putString("installation", it).commit()
        }
    }

    fun notificationEnabled(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel(WORK_CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) {
                return false
            }
        }
        return true
    }

    suspend fun bind(
        context: Context,
        session: AuthSession,
        enabled: Boolean = notificationEnabled(context),
    ) {
        // The ID from onRegister comes first. A blank result means the device is not registered
        // yet, and nothing is posted.
        val registrationId = registration.value.ifBlank { JPushInterface.getRegistrationID(context) ?: "" }
        if (registrationId.isBlank()) return
        AuthApi().request(
            "mobile/management/push-device",
            "POST",
            JSONObject()
                .put("registration_id", registrationId)
                .put("installation_id", installation(context))
                .put("enabled", enabled),
            session.token,
        )
    }

    fun notice(
        raw: String?,
        session: AuthSession?,
    ): ManagementNotice? = runCatching {
        // Any thrown error, such as a missing key, an unknown type or a malformed UUID, yields
        // null through getOrNull.
        if (!isManager(session)) return null
        val data = JSONObject(raw ?: return null)
        // Payloads addressed to another user are dropped. The session is non-null here because
        // isManager passed.
        if (data.getString("recipient") != session!!.user.id) return null
        val type = data.getString("type")
        require(type in setOf("visit", "report", "sheet"))
        val targetId = data.getString("targetId").also(UUID::fromString)
        val date = data.getString("date").also {
            // The regex checks the shape and the strict parser rejects impossible dates, so
            // 2024-02-30 throws and returns null.
            require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(it))
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(it)
        }
        ManagementNotice(
            data.getString("id"),
            type,
            targetId,
            data.getLong("time"),
            date,
            data.getString("title"),
            data.optString("summary"),
        )
    }.getOrNull()

    fun start(context: Context) {
        // The channel exists before the first notice arrives, so notificationEnabled reads the
        // user's choice for it; creating it again keeps that choice.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(WORK_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("工作动态通知").build(),
        )
        // Only after consent: the SDK registers the device and hands the ID to onRegister.
        JPushInterface.init(context.applicationContext)
    }
}

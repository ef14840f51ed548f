/*
 * Handles JPush callbacks. It stores the registration ID for bind, and it shows a notification
 * only with consent and a notice valid for the signed-in manager. It stamps each arrival, and on a
 * tap it publishes the notice and brings MainActivity forward.
 */
package com.weltabex.oa.push

import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.weltabex.oa.MainActivity
import com.weltabex.oa.auth.AuthStore

class WorkPushReceiver : JPushMessageReceiver() {
    override fun onRegister(
        context: Context,
        registrationId: String,
    ) {
        WorkPush.registration.value = registrationId
    }

    override fun isNeedShowNotification(
        context: Context,
        message: NotificationMessage,
        source: String?,
    ) = WorkPush.hasConsent(context) &&
        WorkPush.notice(message.notificationExtras, AuthStore(context).load()) != null

    override fun onNotifyMessageArrived(
        context: Context,
        message: NotificationMessage,
    ) {
        WorkPush.incoming.value = System.nanoTime()
    }

    override fun onNotifyMessageOpened(
        context: Context,
        message: NotificationMessage,
    ) {
        val notice = WorkPush.notice(
            message.notificationExtras,
            AuthStore(context).load(),
        ) ?: return
        // opened is set before the activity starts, so MainActivity can read the notice when it
        // appears.
        WorkPush.opened.value = notice
        context.startActivity(
            Intent(
                context,
                MainActivity::class.java,
            ).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
    }
}

/*
 * Tests work push for the manager. Consent binds the device on the server and rebinds it on a 30 s
 * schedule. Incoming notices are filtered by recipient and open the report they point to. A
 * process start with stored consent starts push again. WorkPush keeps the registration and the
 * opened notice as process-wide values, so freshProcess resets them before each test. The server's
 * pushDevices map, keyed by WorkPush.installation, records each bind.
 */
package com.weltabex.oa.push

import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.weltabex.oa.AppRule
import com.weltabex.oa.MainActivity
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.stubs.pushNotice
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PushTest {
    @get:Rule
    val app = AppRule()

    private val context get() = ApplicationProvider.getApplicationContext<BeonApplication>()
    private val devices get() = app.backend.server.store.pushDevices
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Null until push has started and created the work channel.
     */
    private val channel get() = notifications.getNotificationChannel(WORK_CHANNEL)

    // WorkPush is process state, and the tests share one process.
    @Before
    fun freshProcess() {
        WorkPush.registration.value = ""
        WorkPush.opened.value = null
    }

    private fun consentAsManager() {
        app.login("lijing", "manager123")
        app.waitFor("接收员工工作动态")
        app.click("同意并启用")
        // Waits for the first binding to reach the server.
        app.compose.waitUntil(15_000) { devices.isNotEmpty() }
    }

    @Test
    fun consentBindsTheDeviceAndRebindsEvery30Seconds() {
        // No channel exists before consent.
        assertNull(channel)
        consentAsManager()
        val binding = devices.getValue(WorkPush.installation(context))
        assertEquals("u-manager", binding.getString("account_id"))
        // The binding carries the account and the registration id reported by JPushInterface.
        assertEquals(JPushInterface.getRegistrationID(context), binding.getString("registration_id"))
        assertTrue(binding.getBoolean("enabled"))
        assertNotNull(channel)

        // The user turns the app's notifications off: the next bind, 30 s on, says so.
        shadowOf(notifications).setNotificationsEnabled(false)
        // The clock moves on while waiting: the 30 s delay may start only after the first bind's reply.
        app.compose.waitUntil(15_000) {
            // Each poll moves the compose clock 5 s, so six polls cover the 30 s between binds
            // within the 15 s wait.
            app.compose.mainClock.advanceTimeBy(5_000)
            !devices.getValue(WorkPush.installation(context)).getBoolean("enabled")
        }
    }

    @Test
    fun aReportNoticeShowsOnlyForItsManagerReloadsTheAppAndOpensTheReport() {
        consentAsManager()
        // A report is submitted first, so the notice has a target to open.
        runBlocking {
            val worker = AuthApi().login("zhangwei", "worker123").token
            val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
            AuthApi().request("mobile/reports/submit", "POST", JSONObject().put("date", today).put("content", "更换1号客梯门机皮带").put("next_plan", "巡检3号货梯"), worker)
        }
        // The double bang fails the test if pushNotice returns null.
        val extras = app.backend.server.store.pushNotice(JPushInterface.getRegistrationID(context), "report", "张伟 提交了日报")!!
        val receiver = WorkPushReceiver()
        val message = NotificationMessage().apply { notificationExtras = extras }
        // The same extras with recipient u-owner must not be shown to this manager.
        val other = NotificationMessage().apply { notificationExtras = JSONObject(extras).put("recipient", "u-owner").toString() }
        assertTrue(receiver.isNeedShowNotification(context, message, null))
        assertFalse(receiver.isNeedShowNotification(context, other, null))

        // The arrival shows the in-app count of new work records.
        receiver.onNotifyMessageArrived(context, message)
        app.waitFor("新增 1 条工作记录")
        // Opening the notice starts MainActivity, which then shows the report detail.
        receiver.onNotifyMessageOpened(context, message)
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        app.waitFor("日报详情")
        app.waitFor("巡检3号货梯")
        // The app took the notice it opened.
        assertNull(WorkPush.opened.value)
    }

    @Test
    fun processStartWithConsentAndAStoredManagerStartsPush() {
        consentAsManager()
        // In the background the host starts nothing; a new process has nothing registered in
        // memory and no channel until push starts again.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        WorkPush.registration.value = ""
        notifications.deleteNotificationChannel(WORK_CHANNEL)
        // Calling onCreate again plays a new process start; idling the main looper runs the work
        // it posts.
        context.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(channel)
        // Push registered again and published the id from JPushInterface.
        assertEquals(JPushInterface.getRegistrationID(context), WorkPush.registration.value)
    }
}

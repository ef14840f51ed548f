/*
 * Covers the gate between launch and the tabs: login as worker or manager, a rejected login, the
 * check of a stored session on restart, a failed startup with retry, and logout. Each test uses
 * AppRule's UI helpers and reads the persisted session through a freshly built AuthStore. Server
 * state is changed (sessions revoked, server stopped and started) before the activity is
 * recreated, so the startup path runs again against it.
 */
package com.weltabex.oa.auth

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthGateTest {
    @get:Rule
    val app = AppRule()

    private val store get() = AuthStore(ApplicationProvider.getApplicationContext())

    @Test
    fun launchShowsLoginAndWorkerReachesTabs() {
        // On launch the login form is shown without any action.
        app.waitFor("登录账号")
        app.login("zhangwei", "worker123")
        app.waitFor("维修")
        // All four tab labels must be present.
        listOf("首页", "日报", "待办", "账户").forEach { app.waitFor(it) }
        assertEquals("张伟", store.load()!!.user.displayName)
    }

    @Test
    fun managerReachesManagementApp() {
        app.login("M1001", "manager123")
        app.waitFor("李静 · 管理员")
    }

    @Test
    fun wrongPasswordShowsServerErrorAndStoresNothing() {
        // Login stays disabled until the form is filled.
        app.compose.onNodeWithText("登录").assertIsNotEnabled()
        app.login("zhangwei", "wrong")
        app.waitFor("账号或密码不正确")
        assertNull(store.load())
    }

    @Test
    fun storedSessionIsVerifiedOnRestartAndRevokedOneEnds() {
        app.login("zhangwei", "worker123")
        app.waitFor("账户")
        // With a valid stored session, a restart goes straight back to the tabs.
        app.compose.activityRule.scenario.recreate()
        app.waitFor("账户")

        // Revoking every session of u-worker makes the restart check fail, which must end in the
        // expiry message and an empty store.
        app.backend.server.store.revokeAll("u-worker")
        app.compose.activityRule.scenario.recreate()
        app.waitFor("登录已失效，请重新登录。")
        assertNull(store.load())
    }

    @Test
    fun failedBootstrapOffersRetry() {
        app.login("zhangwei", "worker123")
        app.waitFor("账户")
        // The server is stopped before recreating, so startup cannot verify the session and offers
        // retry and logout instead.
        app.backend.server.stop()
        app.compose.activityRule.scenario.recreate()
        app.waitFor("重试")
        app.waitFor("退出登录")
        // The server is started before retrying, so the retry succeeds.
        app.backend.server.start()
        app.click("重试")
        app.waitFor("账户")
    }

    @Test
    fun logoutAsksThenEndsTheServerSession() {
        app.login("zhangwei", "worker123")
        app.click("账户")
        // Captured before logout so the server can be asked about this session afterwards.
        val session = store.load()!!
        app.click("退出登录")
        app.waitFor("确定要退出登录吗？")
        app.click("退出")
        app.waitFor("登录账号")
        assertNull(store.load())
        // Polls until me() with the old session fails as an AuthFailure with status 401; success
        // or any other error keeps it waiting.
        app.compose.waitUntil(15_000) {
            runCatching { runBlocking { AuthApi().me(session) } }.exceptionOrNull().let { (it as? AuthFailure)?.status == 401 }
        }
    }
}

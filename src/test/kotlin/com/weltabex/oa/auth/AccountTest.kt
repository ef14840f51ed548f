/*
 * Drives the account screen end to end through AppRule's UI helpers and its in-process backend,
 * covering the profile texts, the password change and the avatar upload. Every test starts from
 * openAccount, so later steps run on a composed account screen. Between UI steps, server state is
 * changed directly through app.backend.server.store. AuthStore is read to check whether a session
 * is still kept on disk.
 */
package com.weltabex.oa.auth

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import com.weltabex.oa.BuildConfig
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A current phone's screen: on the default 320x470 dp the end of a lazy list is never composed.
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
    /**
     * Supplies the compose rule, the backend and the login, click, type, waitFor and pick helpers
     * used below.
     */
    @get:Rule
    val app = AppRule()

    /**
     * Holds the generated photo; JUnit deletes the folder after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so each read builds a new AuthStore from the application context at the moment of
     * the check.
     */
    private val store get() = AuthStore(ApplicationProvider.getApplicationContext())

    /**
     * The defaults are the worker account that every test here uses.
     */
    private fun openAccount(login: String = "zhangwei", password: String = "worker123") {
        app.login(login, password)
        app.click("账户")
        // The logout button is the marker that the account screen is on display.
        app.waitFor("退出登录")
    }

    /**
     * True once any node carries the avatar description; callers poll it with waitUntil rather
     * than asserting it once.
     */
    private fun avatarShown() = app.compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun accountShowsUserVersionAndRetriesAnUnreadableAvatar() {
        val server = app.backend.server.store
        // An avatar address whose bytes the server cannot serve yet.
        server.accounts.replaceAll { if (it.id == "u-worker") it.copy(avatarUrl = "https://oa.example/a") else it }
        openAccount()
        app.waitFor("张伟 · 工程师")
        app.waitFor("当前版本 ${BuildConfig.VERSION_NAME}")
        // The failure prompt shows because the server has no avatar bytes for u-worker at this
        // point.
        app.waitFor("头像读取失败，点击重试")
        // Only from here on does the server hold bytes for the account, so it is the retry click
        // that brings the avatar.
        server.avatars["u-worker"] = byteArrayOf(1, 2, 3)
        app.click("头像读取失败，点击重试")
        app.compose.waitUntil(15_000) { avatarShown() }
        assertTrue(app.compose.onAllNodesWithText("头像读取失败，点击重试").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun changedPasswordEndsTheSessionAndOnlyTheNewOneLogsIn() {
        openAccount()
        app.click("修改密码")
        app.type("原密码", "worker123")
        app.type("新密码", "worker456")
        // The confirmation worker457 differs from worker456, so the mismatch message must show and
        // the confirm button must stay disabled.
        app.type("再次输入新密码", "worker457")
        app.waitFor("两次输入的新密码不一致")
        app.compose.onNodeWithText("确认修改").assertIsNotEnabled()
        // The field is cleared first so the retyped value replaces the mismatched one.
        app.compose.onNode(hasSetTextAction() and hasText("再次输入新密码")).performTextClearance()
        app.type("再次输入新密码", "worker456")
        app.click("确认修改")
        app.waitFor("密码已修改，请重新登录。")
        // A successful change drops the stored session.
        assertNull(store.load())
        app.click("知道了")
        // The old password must now be rejected.
        app.login("zhangwei", "worker123")
        app.waitFor("账号或密码不正确")
        // The form still holds the old password, so it is cleared before typing the new one.
        app.compose.onNode(hasSetTextAction() and hasText("登录密码")).performTextClearance()
        app.type("登录密码", "worker456")
        app.click("登录")
        app.waitFor("维修")
    }

    @Test
    fun wrongOldPasswordShowsTheServerErrorAndKeepsTheSession() {
        openAccount()
        app.click("修改密码")
        app.type("原密码", "wrong")
        app.type("新密码", "worker456")
        app.type("再次输入新密码", "worker456")
        app.click("确认修改")
        app.waitFor("原密码不正确")
        // A rejected old password leaves the stored session in place.
        assertNotNull(store.load())
        app.compose.onNodeWithContentDescription("返回账户").performClick()
        app.waitFor("退出登录")
    }

    @Test
    fun pickedAvatarIsPreviewedShrunkUploadedAndShownAfterRestart() {
        // A noisy photo far above the 512 KiB the server takes.
        val photo = folder.newFile("photo.png")
        // The fixed seed 7 gives the same noise on every run, and noise keeps PNG compression from
        // pulling 1600x1200 pixels (5,760,000 bytes raw) under the limit.
        val random = Random(7)
        val image = BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 1600) for (y in 0 until 1200) image.setRGB(x, y, random.nextInt())
        ImageIO.write(image, "png", photo)
        // A live view of the server's avatar map, read after each step below.
        val uploaded = app.backend.server.store.avatars
        openAccount()

        app.click("更换头像")
        app.pick(photo)
        app.waitFor("使用这张头像？")
        app.click("取消")
        // Lets the UI settle after cancelling, so the empty check is not made too early.
        app.compose.waitForIdle()
        assertTrue(uploaded.isEmpty())

        app.click("更换头像")
        app.pick(photo)
        app.click("使用")
        app.waitFor("头像已更新")
        val bytes = uploaded.getValue("u-worker")
        // The source must exceed 512 * 1024 = 524,288 bytes while the upload fits in them, so the
        // app must have shrunk the photo.
        assertTrue(photo.length() > 512 * 1024 && bytes.size <= 512 * 1024)
        // The session on disk carries the same avatar address that the server now has for the
        // account.
        assertEquals(store.load()!!.user.avatarUrl, app.backend.server.store.accounts.first { it.id == "u-worker" }.avatarUrl)

        // Recreating the activity checks that the avatar shows again after a restart.
        app.compose.activityRule.scenario.recreate()
        app.waitFor("退出登录")
        app.compose.waitUntil(15_000) { avatarShown() }
    }
}

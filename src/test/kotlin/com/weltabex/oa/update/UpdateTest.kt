package com.weltabex.oa.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import com.weltabex.oa.stubs.updates
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * ApkSigners replaces getPackageArchiveInfo, so the signers of a downloaded APK come from the
 * JDK's jar verifier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkSigners::class])
class UpdateTest {
    /**
     * Order 0 makes UpdateDevice the outer rule. Its before() therefore clears the factory and
     * FileProvider caches, withholds the install permission and signs the installed package before
     * AppRule starts the app.
     */
    @get:Rule(order = 0)
    val device = UpdateDevice()

    @get:Rule(order = 1)
    val app = AppRule()

    /**
     * These members are getters, so each read is fresh; after device.restart, model gives the
     * ViewModel of the recreated activity.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val shelf get() = app.backend.server.store.updates
    private val model get() = ViewModelProvider(app.compose.activity)[AppUpdateViewModel::class.java]
    private val preferences get() = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    /**
     * listFiles gives null while the updates folder does not exist yet, and orEmpty turns that
     * into an empty list.
     */
    private val downloaded get() = File(context.filesDir, "updates").listFiles().orEmpty().toList()

    /** What LocalUpdateCheck gives the app's content (the account screen's version line). */
    private fun checkByHand() = app.compose.runOnUiThread { model.check() }

    /**
     * peek waits up to 15 s without consuming the intent; nextStartedActivity then consumes it, so
     * a second call waits for another start.
     */
    private fun nextStarted(): Intent {
        app.compose.waitUntil(15_000) { shadowOf(app.compose.activity).peekNextStartedActivity() != null }
        return shadowOf(app.compose.activity).nextStartedActivity
    }

    @Test
    fun automaticCheckOffersTheNewerBuildForTheInstalledSigner() {
        app.waitFor("BEON OA 1.0.9 可更新")
        app.waitFor("• 修复已知问题，提升稳定性")
        // The check must have sent exactly one signer hash, the one the published channel carries.
        assertEquals(listOf(shelf.channels.single().getString("signerSha256")), shelf.asked)
    }

    @Test
    fun withNothingNewerNothingShowsAndAStalePendingReleaseIsDropped() {
        app.waitFor("BEON OA 1.0.9 可更新")
        // The preference is saved from the channel before it changes. The put on the next line
        // then edits that same channel object, so the stored release and the shelf no longer
        // agree.
        preferences.edit().putString("pending_release", shelf.channels.single().toString()).commit()
        shelf.channels.single().put("versionCode", 11)
        device.restart(app)
        app.compose.waitUntil(15_000) { !preferences.contains("pending_release") }
        assertEquals(UpdatePhase.LATEST, model.state.phase)
        app.compose.onAllNodesWithText("BEON OA 1.0.9 可更新").assertCountEquals(0)
    }

    @Test
    fun aManifestFailingItsChecksIsNotOffered() {
        // Later cases restore the original channel from this object.
        val published = shelf.channels.single()
        listOf<Pair<() -> Any, String>>(
            { shelf.channels.single().put("apkUrl", "https://oa.example/downloads/beon-oa.apk") } to "更新地址不正确",
            { shelf.channels += JSONObject(published.toString()) } to "当前安装版本没有兼容更新，请联系管理员",
            { shelf.channels.single().put("sha256", "0123") } to "更新信息不完整",
        ).forEach { (change, error) ->
            shelf.channels.clear()
            // Every case starts from a fresh copy of the original channel, so the previous case's
            // change does not carry over.
            shelf.channels += JSONObject(published.toString())
            change()
            // A restart makes the app check again with a new ViewModel.
            device.restart(app)
            app.compose.waitUntil(15_000) { model.state.phase == UpdatePhase.ERROR }
            assertEquals(error, model.state.error)
            // A failed manifest check shows an error but must never make the offer visible.
            assertFalse(model.state.visible)
        }
    }

    @Test
    fun manualCheckShowsAnErrorAndRecheckOffersTheBuild() {
        app.click("稍后")
        app.login("zhangwei", "worker123")
        app.click("账户")
        // Stopping the server makes the manual check fail; it is started again before the recheck.
        app.backend.server.stop()
        app.click("当前版本 1.0.8")
        app.waitFor("更新未完成")
        app.backend.server.start()
        app.click("重新检查")
        app.waitFor("BEON OA 1.0.9 可更新")
    }

    @Test
    fun downloadShowsProgressThenKeepsTheCheckedApk() {
        app.click("下载更新")
        app.waitFor("正在下载更新")
        app.compose.onNodeWithTag("update-progress").assertExists()
        app.waitFor("0% · 0.0 / 0.0 MB")
        app.waitFor("更新已下载")
        // The kept file must match the published APK byte for byte.
        assertArrayEquals(File("target/update/beon-oa.apk").readBytes(), downloaded.single().readBytes())
    }

    @Test
    fun cancelStopsTheDownloadAndBackgroundDownloadGoesOn() {
        app.click("下载更新")
        app.click("取消")
        app.compose.onAllNodesWithText("正在下载更新").assertCountEquals(0)
        // This waits past the shelf's latency, so a download that had not really stopped would
        // have written its file by now.
        Thread.sleep(shelf.latencyMs + 1_000)
        checkByHand()
        app.waitFor("BEON OA 1.0.9 可更新")
        assertEquals(emptyList<File>(), downloaded)

        app.click("下载更新")
        // With background download the dialog closes, but the download must still reach READY.
        app.click("后台下载")
        app.compose.onAllNodesWithText("正在下载更新").assertCountEquals(0)
        app.compose.waitUntil(15_000) { model.state.phase == UpdatePhase.READY }
        checkByHand()
        app.waitFor("更新已下载")
    }

    @Test
    fun aTamperedApkIsRefusedAndNotKept() {
        // One byte in the middle is changed, so the APK no longer matches the manifest's digest
        // and must be dropped.
        shelf.files["beon-oa.apk"] = shelf.files["beon-oa.apk"]!!.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        app.click("下载更新")
        app.waitFor("安装包未完整下载，请重试")
        app.waitFor("重新检查")
        assertEquals(emptyList<File>(), downloaded)
    }

    @Test
    fun anApkNotSignedByTheInstalledKeyIsRefused() {
        val signer = shelf.channels.removeAt(0).getString("signerSha256")
        // The new channel keeps the installed signer's hash, so only the APK's own signers can
        // reveal the mismatch.
        shelf.publish(File("target/update/beon-oa-unsigned.apk"), emptyList()).put("signerSha256", signer)
        app.click("稍后")
        checkByHand()
        app.click("下载更新")
        app.waitFor("安装包签名不匹配，请联系管理员")
        assertEquals(emptyList<File>(), downloaded)
    }

    @Test
    fun installWithPermissionHandsTheFileProviderUriToTheInstaller() {
        // With the permission already granted, the install goes straight to ACTION_VIEW.
        device.allowInstall()
        app.click("下载更新")
        app.click("安装更新")
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("content://com.weltabex.oa.fileprovider/updates/${downloaded.single().name}"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Only the read grant is checked, so other flags on the intent do not fail the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        app.compose.waitUntil { app.compose.onAllNodesWithText("更新已下载").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun withoutPermissionTheSettingsOpenAndBackInTheAppTheInstallGoesOn() {
        app.click("下载更新")
        app.click("安装更新")
        val settings = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.weltabex.oa"), settings.data)
        // The install must resume when the activity comes back, without a second tap.
        device.allowInstall()
        device.comeBack(app)
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
    }

    @Test
    fun afterTheProcessIsKilledInTheSettingsTheReadyStateComesBack() {
        app.click("下载更新")
        app.click("安装更新")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)
        // The process is killed while the settings screen is open. The READY state must come back
        // from what was kept on disk and in preferences.
        device.restart(app)
        app.waitFor("更新已下载")
        device.allowInstall()
        app.click("安装更新")
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
    }
}

/*
 * Covers punching in and out at a project: location consent and fixes, project choice, camera
 * capture, upload, offline queueing and resync, rejection, and the history screen. Device fakes
 * permissions, location fixes and camera results, and each test starts by having it forget its
 * file roots. PunchStore, rebuilt from the application context on each read, exposes the local
 * records and the pending punch, while the server store shows what arrived. The helpers run in
 * order: openEntry logs in and consents, punchIn picks project and work type and takes the photo,
 * and synced waits for the upload.
 */
package com.weltabex.oa.punch

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import com.weltabex.oa.Device
import com.weltabex.oa.stubs.BackendSeed
import java.io.ByteArrayOutputStream
import java.io.File
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
// A phone-sized screen, as the launcher has.
@Config(qualifiers = "w411dp-h891dp")
class PunchTest {
    @get:Rule
    val app = AppRule()

    private val server get() = app.backend.server.store
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store get() = PunchStore(context)
    /**
     * Taken from the enum so the texts match the buttons the screen draws.
     */
    private val entry = PunchKind.ENTRY.label
    private val exit = PunchKind.EXIT.label
    /**
     * The message shown when no usable fix is available; a mock fix gets an error code appended to
     * it.
     */
    private val unavailable = "未获取到有效定位，请到户外重试；也可继续并标记非正常打卡。"

    /**
     * Runs before each test.
     */
    @Before
    fun forgetFileRoots() = Device.forgetFileRoots()

    /**
     * Clicks only the clickable node, because the same label also appears in non-clickable text
     * such as the home's status line checked with waitForPart.
     */
    private fun press(label: String) {
        app.waitFor(label)
        app.compose.onNode(hasText(label) and hasClickAction()).performClick()
    }

    private fun back() = app.compose.onNodeWithContentDescription("返回").performClick()

    /**
     * Substring match, for labels embedded in longer lines.
     */
    private fun waitForPart(text: String) =
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Lets the UI settle before Device answers the camera on the current activity.
     */
    private fun camera() {
        app.compose.waitForIdle()
        Device.camera(app.compose.activity)
    }

    /** Logged in with location and camera allowed, on the entry form after consenting. */
    private fun openEntry(latitude: Double = 29.5778, longitude: Double = 106.5306) {
        Device.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        Device.grant(Manifest.permission.CAMERA)
        Device.location(latitude, longitude)
        app.login("zhangwei", "worker123")
        press(entry)
        // Accepts the location consent shown on the first entry attempt.
        app.click("同意并启用")
    }

    private fun punchIn() {
        app.click("协信中心")
        app.click("维保")
        press(entry)
        camera()
    }

    /**
     * Done only when nothing is pending and at least one local record is marked synced.
     */
    private fun synced() = app.compose.waitUntil(15_000) { store.pending() == null && store.load().any { it.synced } }

    /** Entered at 协信中心 and back on the home. */
    private fun enter() {
        openEntry()
        punchIn()
        synced()
    }

    /**
     * single() fails if the server holds no visit or more than one.
     */
    private fun serverVisit() = server.visits.single()

    /**
     * A tiny 8x8 JPEG used to refill a removed server photo.
     */
    private fun jpeg() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test
    fun locationConsentIsAskedUntilAcceptedAndRefusalLeavesLocationOff() {
        Device.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        Device.location(29.5778, 106.5306)
        app.login("zhangwei", "worker123")
        press(entry)
        // Refusing leaves location off, and the form offers the irregular punch instead.
        app.click("暂不启用")
        app.waitFor("未启用打卡定位，可按非正常打卡继续。")
        back()
        press(entry)
        app.click("同意并启用")
        app.waitFor("纬度 29.577800，经度 106.530600")
        back()
        press(entry)
        app.waitFor("纬度 29.577800，经度 106.530600")
        // Once accepted, the consent prompt is not shown again.
        assertTrue(app.compose.onAllNodesWithText("启用打卡定位").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun relocateTakesTheNewFix() {
        openEntry()
        app.waitFor("纬度 29.577800，经度 106.530600")
        Device.location(29.5745, 106.534)
        app.click("重新定位")
        app.waitFor("纬度 29.574500，经度 106.534000")
    }

    @Test
    fun staleAndMockFixesAreNotUsed() {
        openEntry()
        app.waitFor("纬度 29.577800，经度 106.530600")
        // A fix 120,000 ms old must be refused even though its coordinates are new.
        Device.location(29.5745, 106.534, ageMs = 120_000)
        app.click("重新定位")
        app.waitFor(unavailable)
        // A mock fix is refused as well, and the message gains error code 15.
        Device.location(29.5745, 106.534, mock = true)
        app.click("重新定位")
        app.waitFor("$unavailable（定位错误 15）")
    }

    @Test
    fun projectsAreSortedByDistanceSearchedAndOtherTakesADescription() {
        // Starting at 29.5745, 106.534 puts 观音桥商务大厦 nearer than 协信中心, so it must be listed higher.
        openEntry(29.5745, 106.534)
        app.type("搜索项目", "江北区")
        app.waitFor("观音桥商务大厦")
        val near = app.waitFor("观音桥商务大厦").fetchSemanticsNode().boundsInRoot.top
        assertTrue(near < app.waitFor("协信中心").fetchSemanticsNode().boundsInRoot.top)
        app.click("观音桥商务大厦")
        app.waitFor("维修")
        // The other-project choice needs a description before the entry button becomes enabled.
        app.click("其他项目")
        app.type("说明", "到物业公司送资料")
        app.compose.onNode(hasText(entry) and hasClickAction()).assertIsEnabled()
        app.click("改选已有项目")
        app.waitFor("观音桥商务大厦")
    }

    @Test
    fun projectWithoutElevatorsCannotBeEntered() {
        // A project with an empty elevator_details array.
        server.projects.put(
            JSONObject().put("id", "p-empty").put("name", "新建项目").put("address", "渝北区").put("lat", 29.6).put("lon", 106.5)
                .put("assigned", true).put("elevator_details", JSONArray()),
        )
        openEntry()
        app.click("新建项目")
        app.waitFor("项目尚未录入可用电梯，请联系管理层补充后再入场。")
        app.compose.onNode(hasText(entry) and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun punchInSendsThePhotoWithPositionAndHomeShowsEntered() {
        enter()
        app.waitFor(exit)
        waitForPart("协信中心 · $entry")
        val visit = serverVisit()
        assertEquals("p-xinxin", visit.getString("projectId"))
        assertEquals("维保", visit.getString("workType"))
        // The entry position is stored with the fix's latitude, within 1e-6.
        assertEquals(29.5778, visit.getJSONObject("entry").getJSONObject("position").getDouble("latitude"), 1e-6)
        // Photos are keyed as visit id, kind and index, here <id>/entry/0.
        assertTrue(server.visitPhotos.containsKey("${visit.getString("id")}/entry/0"))
    }

    @Test
    fun cameraPermissionIsAskedWhenMissing() {
        Device.location(29.5778, 106.5306)
        app.login("zhangwei", "worker123")
        press(entry)
        app.click("暂不启用")
        punchIn_withoutCamera()
        app.click("开启相机权限")
        app.compose.waitForIdle()
        // The last permission request asks for the camera and nothing else.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.compose.activity).lastRequestedPermission.requestedPermissions.single())
        app.click("返回")
        press(entry)
    }

    /**
     * punchIn without the capture step, for the case where the camera is not allowed.
     */
    private fun punchIn_withoutCamera() {
        app.click("协信中心")
        app.click("维保")
        press(entry)
    }

    @Test
    fun punchOutWithManualContentAndSitePhotos() {
        enter()
        press(exit)
        app.click("1号客梯")
        app.type("故障内容", "门机异响")
        app.type("处理结果", "更换皮带")
        repeat(2) {
            app.click("现场照片")
            camera()
        }
        // The thumbnails: the rows' clickable nodes without text.
        val thumbnail = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and hasAnySibling(hasText("移除"))
        // The first thumbnail opens a preview that is closed again; removing one of the two photos
        // then leaves one attachment.
        app.compose.onAllNodes(thumbnail)[0].performClick()
        app.click("关闭")
        app.compose.onAllNodesWithText("移除")[0].performClick()
        press(exit)
        camera()
        app.waitFor(entry)
        // Done when nothing is pending and the one local record has its exit.
        app.compose.waitUntil(15_000) { store.pending() == null && store.load().single().exit != null }
        val visit = serverVisit()
        assertEquals("门机异响", visit.getString("issue"))
        assertEquals("1号客梯", visit.getJSONArray("elevators").getString(0))
        assertEquals(1, visit.getJSONArray("attachments").length())
        waitForPart("协信中心 · $exit")
    }

    @Test
    fun punchOutWithLinkedRepairSheets() {
        enter()
        press(exit)
        app.click("关联维修单")
        app.click("协信中心－1号客梯")
        press(exit)
        camera()
        app.compose.waitUntil(15_000) { store.pending() == null && store.load().single().exit != null }
        // The linked sheet's id is kept both on the server and in the local record.
        assertEquals(BackendSeed.SIGNED_SHEET, serverVisit().getJSONArray("repairSheets").getJSONObject(0).getString("id"))
        assertEquals(BackendSeed.SIGNED_SHEET, store.load().single().repairSheets.single().id)
    }

    @Test
    fun historyShowsSyncedVisitsAndOpensTheLinkedSheet() {
        enter()
        press(exit)
        app.click("关联维修单")
        app.click("协信中心－1号客梯")
        press(exit)
        camera()
        app.compose.waitUntil(15_000) { store.pending() == null && store.load().single().exit != null }
        app.click("查看打卡记录")
        app.waitFor("已同步后台")
        app.click("协信中心 · 维保")
        app.waitFor("入场照片")
        app.click("在线预览 PDF")
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The preview link carries the sheet id, its share token and pdf=1.
        assertEquals("https://portal.example/share/repair-sheets/${BackendSeed.SIGNED_SHEET}/?token=seed-${BackendSeed.SIGNED_SHEET}&pdf=1", opened.dataString)
    }

    @Test
    fun historyReadsServerPhotosAndRetriesAFailedOne() {
        enter()
        // Removing the local photo copies makes history read from the server; removing the server
        // photo as well makes that first read fail.
        File(context.filesDir, "punch_photos").deleteRecursively()
        val id = serverVisit().getString("id")
        server.visitPhotos.remove("$id/entry/0")
        app.click("查看打卡记录")
        app.click("协信中心 · 维保")
        app.waitFor("照片读取失败，点击重试")
        // Restored before the retry, so only the retry can clear the failure prompt.
        server.visitPhotos["$id/entry/0"] = jpeg()
        app.click("照片读取失败，点击重试")
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText("照片读取失败，点击重试").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun punchWhileServerIsDownStaysPendingAndResyncSendsIt() {
        openEntry()
        // Stopped after consent, so only the punch upload fails.
        app.backend.server.stop()
        punchIn()
        app.waitFor("重新同步打卡记录")
        assertEquals(PunchKind.ENTRY, store.pending()!!.first)
        app.click("查看打卡记录")
        // History marks the unsent record as local and awaiting sync.
        app.waitFor("本机记录 · 待同步")
        back()
        app.backend.server.start()
        app.click("重新同步打卡记录")
        synced()
        assertEquals("p-xinxin", serverVisit().getString("projectId"))
    }

    @Test
    fun exitWhoseEntryNeverReachedTheServerIsImportedWithIt() {
        // Entry and exit are both punched while offline; the pending punch becomes the exit.
        openEntry()
        app.backend.server.stop()
        punchIn()
        app.waitFor("重新同步打卡记录")
        press(exit)
        app.click("1号客梯")
        press(exit)
        camera()
        app.waitFor("重新同步打卡记录")
        assertEquals(PunchKind.EXIT, store.pending()!!.first)
        app.backend.server.start()
        app.click("重新同步打卡记录")
        // After resync the server holds a single visit with both the exit and its elevator.
        synced()
        val visit = serverVisit()
        assertEquals("1号客梯", visit.getJSONArray("elevators").getString(0))
        assertTrue(!visit.isNull("exit"))
    }

    @Test
    fun rejectedPunchIsSetAsideAndItsErrorShown() {
        enter()
        press(exit)
        // The server forgets the visit after the entry synced, so the exit refers to a missing
        // entry.
        server.visits.clear()
        app.click("1号客梯")
        press(exit)
        camera()
        app.waitFor("入场记录不存在")
        // The rejected punch is no longer pending but kept in a punch_visits_rejected_ file under
        // filesDir.
        assertNull(store.pending())
        assertTrue(context.filesDir.list()!!.any { it.startsWith("punch_visits_rejected_") })
    }
}

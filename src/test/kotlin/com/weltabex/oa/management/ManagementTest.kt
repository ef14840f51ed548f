/*
 * Exercises the manager app against data that a worker creates through the API rather than the UI:
 * reports, visit punches with photos, an uploaded repair video and a repair sheet. The helpers log
 * the worker in on each call and POST JSON to mobile endpoints. loginManager then signs in as the
 * manager and declines a prompt before each test navigates. Dates use the Asia/Shanghai calendar
 * day, and tab switches go through the bottom bar's test tags.
 */
package com.weltabex.oa.management

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.repair.RepairVideo
import com.weltabex.oa.repair.RepairVideoApi
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ManagementTest {
    @get:Rule
    val app = AppRule()

    /**
     * Computed once per test instance, as an ISO date such as 2024-01-31 in form.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()

    /** The worker's own doing, from his phone. */
    private fun worker(path: String, body: JSONObject) = runBlocking {
        AuthApi().request(path, "POST", body, AuthApi().login("zhangwei", "worker123").token)
    }

    /**
     * The content and next plan texts are the ones later found in the report detail.
     */
    private fun report() = worker("mobile/reports/submit", JSONObject().put("date", today).put("content", "更换1号客梯门机皮带").put("next_plan", "巡检3号货梯"))

    /**
     * The random default id makes each call a new visit; passing an earlier id with kind exit
     * closes that visit, as the video test does.
     */
    private fun punch(kind: String = "entry", id: String = UUID.randomUUID().toString()): String {
        // A 64x48 all-black JPEG, base64-encoded into the photos array.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        worker(
            "mobile/visits/punch",
            JSONObject().put("id", id).put("kind", kind).put("project_id", "p-xinxin").put("work_type", "maintenance")
                .put("time", System.currentTimeMillis()).put("watermark", "协信中心").put("exception", "定位偏差")
                .put("photos", JSONArray().put(JSONObject().put("data", Base64.getEncoder().encodeToString(jpeg)))),
        )
        return id
    }

    /**
     * Tags are built from the tab name, so tab("REPORT") clicks admin-navigation-REPORT.
     */
    private fun tab(name: String) = app.compose.onNodeWithTag("admin-navigation-$name").performClick()

    private fun loginManager() {
        app.login("lijing", "manager123")
        // Declines the consent prompt that PushTest accepts, so no push binding happens here.
        app.click("暂不启用")
        app.waitFor("打卡情况")
    }

    @Test
    fun shellLoadsTheWeekAndTheBottomBarSwitchesTabs() {
        loginManager()
        tab("REPORT")
        app.waitFor("员工日报")
        app.waitFor("张伟")
        tab("TICKETS")
        app.waitFor("当日维修单")
        tab("TODOS")
        app.waitFor("\u5237\u65b0\u5f85\u529e")
        tab("ACCOUNT")
        app.waitFor("退出登录")
    }

    @Test
    fun messageCenterOpensTheNoticeTarget() {
        // Submitted before the manager logs in, so the notice already exists when the message
        // center loads.
        report()
        loginManager()
        app.click("消息中心")
        app.click("张伟 提交了日报")
        app.waitFor("日报详情")
        app.waitFor("更换1号客梯门机皮带")
        app.waitFor("巡检3号货梯")
    }

    @Test
    fun attendanceOpensTheVisitAndItsPhoto() {
        punch()
        loginManager()
        app.click("张伟")
        app.waitFor("打卡详情")
        app.waitFor("定位偏差")
        // The photo labelled 入场打卡 comes in after the detail text, so it is polled for before
        // clicking.
        val photo = app.compose.onNode(hasContentDescription("入场打卡"))
        app.compose.waitUntil(15_000) { runCatching { photo.assertExists() }.isSuccess }
        photo.performClick()
        app.waitFor("关闭")
    }

    @Test
    fun reportsCountTheRosterAndOpenAnEmployeesReport() {
        report()
        loginManager()
        tab("REPORT")
        // The roster count reflects the single submitted report.
        app.waitFor("/ 1 人已提交")
        app.click("张伟")
        app.waitFor("日报详情")
        app.waitFor("巡检3号货梯")
    }

    @Test
    fun aSheetsVideoShowsItsPosterAndPlaysAndItsVisitsExitIsShown() {
        val visit = punch()
        val dir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        // 70,000 bytes with values that repeat 0..255 through toByte; the same count is passed
        // twice as a size below.
        val bytes = ByteArray(70_000) { it.toByte() }
        val file = File(dir, "clip.mp4").apply { writeBytes(bytes) }
        val poster = File(dir, "clip.jpg").apply { ImageIO.write(BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        // The base64 MD5 of exactly these bytes goes along with the video.
        val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))
        runBlocking {
            val session = AuthApi().login("zhangwei", "worker123")
            // The value returned by upload is what the sheet lists in video_ids.
            val video = RepairVideoApi(session).upload("p-xinxin", "draft-1", RepairVideo(file.path, poster.path, 12_000, 70_000, 70_000, 640, 360, "0a", md5, true))
            val now = System.currentTimeMillis()
            // The sheet is tied to the punched visit through visit_id and to elevator e-xx-3,
            // which the list shows as 3号货梯.
            AuthApi().request(
                "mobile/repair-sheets/create", "POST",
                JSONObject().put("id", UUID.randomUUID().toString()).put("project_id", "p-xinxin").put("elevator_ids", JSONArray(listOf("e-xx-3")))
                    .put("reported_at", now).put("arrived_at", now).put("cause", "轿厢抖动").put("result", "调整导靴")
                    .put("video_ids", JSONArray(listOf(video))).put("visit_id", visit),
                session.token,
            )
        }
        // The exit is punched after the sheet exists, under the same id, so the sheet's visit has
        // an exit to show.
        punch("exit", visit)
        loginManager()
        tab("TICKETS")
        app.click("3号货梯")
        app.waitFor("轿厢抖动")
        app.click("视频封面")
        app.waitFor("现场视频")
        app.click("关闭")
        // The linked exit record lies below the visible part of the detail, so it is scrolled into
        // view first.
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("关联离场记录"))
        app.waitFor("离场照片")
    }

    @Test
    fun sheetOpensWithItsDetailAndPdfCard() {
        // The seeded sheet is filled in now, so it is on today's list.
        app.backend.server.store.repairSheets.first().put("reportedAt", System.currentTimeMillis())
        loginManager()
        tab("TICKETS")
        app.click("1号客梯")
        app.waitFor("维修单详情")
        app.waitFor("门机皮带磨损，开关门异响")
        // Scrolls the PDF card into view before clicking it.
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("查看维修单 PDF"))
        app.click("查看维修单 PDF")
        app.waitFor("文档预览")
        // The save button shows once the pages are drawn.
        app.click("保存PDF")
        // The destination handed to the picker when saving.
        val saved = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "saved.pdf")
        app.pick(saved)
        // Waits for the write to land, then checks for the four-byte %PDF header that every PDF
        // file starts with.
        app.compose.waitUntil(15_000) { saved.length() > 0 }
        assertEquals("%PDF", String(saved.readBytes().copyOf(4)))
    }
}

/*
 * Covers the current repair-sheet screens: the filtered and paged list, the property's signature
 * on the share page and the PDF that follows it, and new sheets posted with a photo, or with a
 * photo and a compressed video. Tests use the stub backend's store both to seed sheets and to
 * check what was posted, and fetch calls the share, sign and video URLs directly over
 * HttpURLConnection. openSheet and loaded wait until no indeterminate progress indicator remains.
 * Links the app hands to other apps are read from the Robolectric shadow of the application's
 * started activities.
 */
package com.weltabex.oa.repair

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.weltabex.oa.AppRule
import com.weltabex.oa.Device
import com.weltabex.oa.stubs.BackendSeed
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SheetTest {
    @get:Rule
    val app = AppRule()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so each use reads the store of the current backend.
     */
    private val store get() = app.backend.server.store

    @Before
    fun forgetFileRoots() = Device.forgetFileRoots()

    private fun openSheets() {
        app.login("zhangwei", "worker123")
        app.waitFor("首页")
        app.click("维修")
        app.waitFor("协信中心 · 1号客梯")
    }

    /**
     * Polls for up to 15 s until no node shows the text.
     */
    private fun gone(text: String) = app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Opens a sheet from the list and waits for its detail to load, so that rows stop moving under a tap. */
    private fun openSheet(text: String) {
        app.click(text)
        loaded()
    }

    /**
     * Detail loading is done once no indeterminate progress indicator is left in the tree.
     */
    private fun loaded() = app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

    /** Brings a row of the screen's list into view and taps it. */
    private fun tap(text: String) {
        app.compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        app.click(text)
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next one started.
     */
    private fun lastOpened(): Intent = shadowOf(app.compose.activity.application).nextStartedActivity

    /**
     * Encodes a 40×20 RGB image as PNG for the signature field.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * With a body, the request becomes a POST that writes the body as UTF-8; callers URL-encode
     * the form fields first.
     */
    private fun fetch(url: String, body: String? = null): Pair<Int, ByteArray> {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"; connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Codes of 400 and above are read from errorStream, because inputStream throws for those
        // codes.
        return connection.responseCode to (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).readBytes()
    }

    @Test
    fun listFiltersSearchesAndOpensASheet() {
        // Twenty newer sheets fill the first page, so the seeded two come with the second.
        val seeded = store.repairSheets[0]
        // Each copy is made by round-tripping the JSON text, so it is a separate object. Inserted
        // at index 0, the copies count as newer than the seeded sheets.
        store.repairSheets.addAll(0, (1..20).map { JSONObject(seeded.toString()).put("id", "rs-p$it").put("elevator", "2号客梯") })
        app.login("zhangwei", "worker123")
        app.waitFor("首页")
        app.click("维修")
        app.type("搜索项目、梯号、维修人", "货梯")
        app.waitFor("协信中心 · 3号货梯")
        app.click("已签字")
        // The 已签字 filter hides the unsigned freight-elevator sheet.
        gone("协信中心 · 3号货梯")
        app.click("查看全部维修单")
        // The full list now shows the copied sheets.
        app.waitFor("协信中心 · 2号客梯")
        app.type("搜索项目、梯号、维修人", "货梯")
        app.click("协信中心 · 3号货梯")
        app.waitFor("WX-1002 · 协信中心")
        app.waitFor("待物业签字")
    }

    @Test
    fun propertySignsOnTheSharePageAndThePdfOpens() {
        openSheets()
        openSheet("协信中心 · 3号货梯")
        app.click("查看物业确认页")
        val share = lastOpened().data.toString()
        // The intent's data must be exactly the stored shareUrl of the unsigned sheet.
        assertEquals(store.repairSheets.first { it.getString("id") == BackendSeed.UNSIGNED_SHEET }.getString("shareUrl"), share)
        // No PDF action is offered before the sheet is signed.
        assertTrue(app.compose.onAllNodes(hasText("查看 / 保存打印 PDF")).fetchSemanticsNodes().isEmpty())
        val form = "signer=" + URLEncoder.encode("刘主管", "UTF-8") + "&signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png()), "UTF-8")
        // The sign endpoint is the share URL with /sign inserted before ?token=, and it must
        // answer 200 to the form.
        assertEquals(200, fetch(share.replace("/?token=", "/sign/?token="), form).first)
        app.click("刷新")
        app.waitFor("查看 / 保存打印 PDF")
        app.click("查看 / 保存打印 PDF")
        val pdf = lastOpened().data.toString()
        // The PDF link is the share link with &pdf=1 appended.
        assertEquals("$share&pdf=1", pdf)
        // The first four bytes of any PDF file are %PDF.
        assertEquals("%PDF", String(fetch(pdf).second.copyOf(4)))
    }

    @Test
    fun newSheetWithAPhotoIsPostedAndOpens() {
        openSheets()
        app.click("新建维修单")
        app.click("协信中心")
        app.click("1号客梯")
        app.type("故障原因", "门锁回路断开")
        app.type("处理结果", "更换门锁触点")
        tap("从相册选择")
        val photo = folder.newFile("site.jpg").apply { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        app.pick(photo)
        tap("提交维修单")
        // Two sheets are seeded, so a third in the store means the post has arrived.
        app.compose.waitUntil(15_000) { store.repairSheets.size == 3 }
        // New sheets go to the front of the store's list.
        val sheet = store.repairSheets.first()
        assertEquals("门锁回路断开", sheet.getString("cause"))
        assertEquals(1, sheet.getJSONArray("photos").length())
        app.waitFor("${sheet.getString("number")} · 协信中心")
        app.waitFor("工单照片")
    }

    // Robolectric frames a dialog window at the screen's width whatever it measured at, so the trim
    // dialog's RangeSlider, which keeps its width in state, would be measured at two widths on every
    // pass and never settle; on a screen this narrow the two widths agree.
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun aChosenVideoIsCompressedAndPostedWithAPhotoAndPlaysFromTheSheet() {
        val input = folder.newFile("site.mp4").apply { writeBytes(ByteArray(80_000)) }
        val photo = folder.newFile("site.jpg").apply { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        openSheets()
        // Device.video is given the file and a duration of 45_000 before the picker opens.
        Device.video(input, 45_000)
        app.click("新建维修单")
        app.click("协信中心")
        app.click("3号货梯")
        app.type("故障原因", "轿厢抖动")
        app.type("处理结果", "调整导靴")
        tap("从相册选择")
        app.pick(photo)
        tap("选择视频")
        app.pick(input)
        app.waitFor("选取视频片段")
        // The compressedVideos resource stays open until the compressed row can be scrolled to,
        // and is closed after that.
        Device.compressedVideos(30_000).use {
            app.click("确认并压缩")
            // Under the photo, the compressed video's row is below the list's view.
            app.compose.waitUntil(15_000) { runCatching { app.compose.onNode(hasScrollAction()).performScrollToNode(hasText("已压缩 · 保留声音")) }.isSuccess }
        }
        tap("提交维修单")
        // The video upload gets a 30 s allowance; the test waits until the front sheet is the one
        // just typed.
        app.compose.waitUntil(30_000) { store.repairSheets.first().getString("cause") == "轿厢抖动" }
        val sheet = store.repairSheets.first()
        assertEquals(1, sheet.getJSONArray("photos").length())
        assertEquals(1, sheet.getJSONArray("videos").length())
        val id = sheet.getJSONArray("videos").getJSONObject(0).getString("id")
        app.waitFor("${sheet.getString("number")} · 协信中心")
        loaded()
        // The video's row is found by its id text.
        tap(id)
        app.waitFor("现场视频")
        // single fails unless the app's repair_videos directory holds exactly one .mp4.
        val compressed = File(app.compose.activity.filesDir, "repair_videos").listFiles()!!.single { it.name.endsWith(".mp4") }
        // The uploaded object must match the compressed file kept on the device byte for byte.
        assertTrue(fetch("https://beon-oa.oss-cn-shanghai.aliyuncs.com/repair-videos/$id.mp4").second.contentEquals(compressed.readBytes()))
    }
}

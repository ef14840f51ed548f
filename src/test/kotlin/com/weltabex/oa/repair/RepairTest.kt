/*
 * Exercises the legacy work-order screens (旧版工单) of the repair section end to end: queues and
 * search, order detail, worker actions, a new report, entry and exit punches tied to an order, and
 * a manager's resolution. Server state is changed or read outside the UI through call, which logs
 * in again for every request; act posts actions on order r-1001 as the worker. show and tapRow
 * scroll the first scrollable list to a row before tapping it. backWhileSubmitting holds the
 * store's repairs lock so that a submit cannot finish while back is pressed. Device file roots are
 * forgotten before each test.
 */
package com.weltabex.oa.repair

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.weltabex.oa.AppRule
import com.weltabex.oa.Device
import com.weltabex.oa.punch.PunchKind
import java.util.Calendar
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.stubs.repairs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RepairTest {
    @get:Rule
    val app = AppRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun forgetFileRoots() = Device.forgetFileRoots()

    /**
     * Encodes an 8×8 RGB image as JPEG through ImageIO, which gives small valid bytes for uploads
     * and picker files.
     */
    private fun jpeg() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /** An action the worker sends on WX-1001 from elsewhere. */
    private fun act(body: JSONObject) = call("zhangwei", "worker123", "mobile/repairs/r-1001/actions", "POST", body)

    /** Scrolls the screen's list to the row showing this text. */
    private fun show(text: String) = app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /**
     * Scrolling first is needed because a lazy list composes no node for a row outside its view,
     * so there would be nothing to click.
     */
    private fun tapRow(text: String) {
        show(text)
        app.click(text)
    }

    private fun replace(label: String, text: String) =
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** A call to the server as this account from elsewhere (another device). */
    private fun call(login: String, password: String, path: String, method: String = "GET", body: JSONObject? = null) = runBlocking {
        // Logs in first and then sends the request with that token. body stays null for GETs.
        AuthApi().request(path, method, body, AuthApi().login(login, password).token)
    }

    /** Presses back while the server holds the submit: the form stays, still showing this text. */
    private fun backWhileSubmitting(submit: () -> Unit, form: String) = synchronized(app.backend.server.store.repairs) {
        // The whole body runs inside synchronized on the store's repairs list, and that lock is
        // what keeps the server's reply waiting. waitFor(form) must pass before the lock is
        // released; only after that can the submit complete.
        submit()
        // Back goes through the activity's dispatcher on the UI thread, the same path a system
        // back press takes.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.compose.waitForIdle()
        app.waitFor(form)
    }

    /**
     * Reads one order as the worker account and returns its order object.
     */
    private fun serverOrder(id: String) = call("zhangwei", "worker123", "mobile/repairs/$id").getJSONObject("order")

    private fun openOrders() {
        app.login("zhangwei", "worker123")
        app.waitFor("首页")
        app.click("维修")
        app.click("旧版工单")
        app.waitFor("搜索项目、梯号或工单")
    }

    @Test
    fun workerSeesQueuesSearchesAndRefreshes() {
        openOrders()
        app.waitFor("待我处理 1")
        app.click("已完成 1")
        app.waitFor("WX-1002")
        app.compose.onNode(hasSetTextAction() and hasText("搜索项目、梯号或工单")).performTextInput("客梯")
        // Inside the completed queue, the search 客梯 matches nothing, so the empty-queue text
        // shows.
        app.waitFor("当前队列暂无工单")
        // Reported by the manager from elsewhere: after a refresh it waits on the manager's dispatch.
        call("lijing", "manager123", "mobile/repairs/create", "POST", JSONObject().put("id", "4c1f0a4e-0000-4000-8000-000000000001")
            .put("elevator_id", "e-xx-3").put("assignee_id", "").put("reported_at", 1_796_000_000_000L).put("issue", "底坑进水"))
        // The list only learns of the order created through call when it is refreshed.
        app.click("刷新")
        app.waitFor("等待中 1")
    }

    @Test
    fun detailShowsTheVisitBatchItsServerPhotoAndThePart() {
        // Seeds a visit entry batch with one base64 JPEG under the title the detail later opens,
        // followed by a part request for two belts.
        act(JSONObject().put("id", "a-1").put("action", "visit_entry").put("visit_id", "v-1").put("content", "进入协信中心处理维修工单")
            .put("photos", JSONArray().put(JSONObject().put("title", "入场水印照片").put("data", Base64.getEncoder().encodeToString(jpeg())))))
        act(JSONObject().put("id", "a-2").put("action", "part").put("content", "皮带老化").put("name", "门机皮带").put("model", "").put("quantity", 2))
        openOrders()
        app.click("WX-1001")
        app.waitFor("工单详情")
        show("故障：待处理")
        // The photo's row is the list's last: scrolled to the end, clear of the footer.
        app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performTouchInput { swipeUp() }
        app.click("入场水印照片")
        app.waitFor("复位")
        app.waitFor("工单照片")
        // Back closes the photo viewer so the part rows can be tapped.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        tapRow("配件 1")
        tapRow("门机皮带 · 2 件")
        app.waitFor("需求原因：皮带老化")
    }

    @Test
    fun workerSupplementsAsksForAPartAndReportsTheWorkHandled() {
        val photo = folder.newFile("site.jpg").apply { writeBytes(jpeg()) }
        openOrders()
        app.click("WX-1001")
        app.click("补充说明")
        app.type("补充说明", "门刀已调整")
        app.type("判断 / 处理原因（可选）", "门刀偏移")
        app.click("从相册添加照片")
        app.pick(photo)
        app.waitFor("报修照片")
        app.click("提交并留痕")
        app.click("知道了")
        app.click("待补充：配件")
        app.type("需要的配件", "门机皮带")
        // The quantity field is found by its current text "1" and replaced with 2. A different
        // starting value would make the lookup fail.
        replace("1", "2")
        app.type("需求原因 / 现场问题", "皮带老化")
        // This button is scrolled into view on its own node instead of through show.
        app.compose.onNode(hasText("提交配件需求") and hasClickAction()).performScrollTo().performClick()
        app.click("知道了")
        app.click("现场处理完成")
        app.type("本次工作内容", "更换门机皮带")
        app.type("电梯自动结果 / 故障代码", "E12 已清除")
        app.click("确认提交")
        app.waitFor("现场：本次离场，待经理核实")
        val order = serverOrder("r-1001")
        val events = order.getJSONArray("events")
        // Events come back in the order they were sent: supplement, part request, handled result.
        assertEquals(listOf("补充说明", "申请配件", "提交处理结果"), (0 until events.length()).map { events.getJSONObject(it).getString("title") })
        assertEquals("门刀偏移", events.getJSONObject(0).getString("reason"))
        // Exactly one attachment, the photo picked from the temporary folder.
        assertEquals(1, events.getJSONObject(0).getJSONArray("attachments").length())
        assertEquals(2, order.getJSONArray("parts").getJSONObject(0).getInt("quantity"))
        // After the handled report the order waits for the manager's check, which is status
        // review.
        assertEquals("review", order.getString("status"))
    }

    @Test
    fun workerReportsANewRepairWithPhotoAndTimeAndItOpens() {
        val photo = folder.newFile("fault.jpg").apply { writeBytes(jpeg()) }
        openOrders()
        app.click("新增维修报修")
        app.click("3号货梯")
        show("提交给工程经理")
        // Submit stays disabled until a fault description is typed.
        app.waitFor("提交给工程经理").assertIsNotEnabled()
        app.type("故障现象", "门机异响")
        tapRow("添加报修照片（0）")
        app.pick(photo)
        app.waitFor("添加报修照片（1）")
        tapRow("修改报修时间")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 10, 3) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the date dialog's positive click open the time dialog before
        // getLatestDialog is read again.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Back pressed during the held submit must leave the form showing 正在提交… and not close it.
        backWhileSubmitting({ tapRow("提交给工程经理") }, "正在提交…")
        // WX-1001 and WX-1002 already exist, so the new order is WX-1003 and has no assignee yet.
        app.waitFor("WX-1003 · 负责：待经理分配")
        val orders = call("zhangwei", "worker123", "mobile/repairs?page=1").getJSONArray("orders")
        // The new order is the last one in page 1's list.
        val order = orders.getJSONObject(orders.length() - 1)
        assertEquals("3号货梯", order.getString("elevator"))
        assertEquals(1, order.getJSONArray("events").getJSONObject(0).getJSONArray("attachments").length())
        val reported = Calendar.getInstance().apply { timeInMillis = order.getLong("reportedAt") }
        // Calendar.MONTH counts from zero, like DatePickerDialog.updateDate, so the same month
        // value goes in and comes out. The time is read in the default zone, as the pickers set
        // it.
        assertEquals(listOf(2026, 10, 3, 9, 30), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE).map(reported::get))
    }

    @Test
    fun enteringAndLeavingForAnOrderGoThroughTheOrder() {
        Device.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        Device.grant(Manifest.permission.CAMERA)
        // Location and both permissions are in place before the entry punch asks for them.
        Device.location(29.5778, 106.5306)
        openOrders()
        app.click("WX-1001")
        app.click("入场处理")
        app.click("同意并启用")
        // The work type chip, not the 维修 tab.
        app.compose.onNode(hasText("维修") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        // The entry button opens the camera, and Device.camera then delivers a shot to the
        // activity.
        app.compose.onNode(hasText(PunchKind.ENTRY.label) and hasClickAction()).performClick()
        app.compose.waitForIdle()
        Device.camera(app.compose.activity)
        // Polls the server for up to 15 s until the entry is recorded as the order's first event.
        app.compose.waitUntil(15_000) { serverOrder("r-1001").getJSONArray("events").length() == 1 }
        app.compose.onNode(hasText(PunchKind.EXIT.label) and hasClickAction()).performClick()
        app.click("1号客梯")
        // Exit is pressed, the elevator row is chosen, and exit is pressed again before the camera
        // shot.
        app.compose.onNode(hasText(PunchKind.EXIT.label) and hasClickAction()).performClick()
        app.compose.waitForIdle()
        Device.camera(app.compose.activity)
        // The exit sends the order to review on the server.
        app.compose.waitUntil(15_000) { serverOrder("r-1001").getString("status") == "review" }
        app.click("维修")
        app.click("旧版工单")
        app.waitFor("搜索项目、梯号或工单")
        // The order in review is listed under the 等待中 queue.
        app.click("等待中 1")
        app.click("WX-1001")
        app.waitFor("工单详情")
        // The last batch opens expanded.
        show("离场记录")
    }

    @Test
    fun managerResolvesAnOrderInReview() {
        // A handled action from the worker puts WX-1001 into review, the state the manager
        // resolves.
        act(JSONObject().put("id", "a-1").put("action", "handled").put("content", "更换门机皮带").put("reason", "E12 已清除").put("result", ""))
        app.login("lijing", "manager123")
        app.waitFor("李静 · 管理员")
        app.click("维修")
        app.click("旧版工单")
        app.click("WX-1001")
        app.click("问题反馈")
        app.waitFor("经理处理与派工")
        app.click("确认解决")
        app.type("处理意见 / 安排内容", "已电话回访物业")
        backWhileSubmitting({ app.click("确认提交") }, "经理处理与派工")
        app.waitFor("故障：已确认解决")
        // Confirming resolution closes the order on the server.
        assertEquals("closed", serverOrder("r-1001").getString("status"))
    }
}

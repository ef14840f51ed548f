/*
 * Tests the to-do screens for the worker and manager accounts: the week list with counts,
 * assigning, editing with a version check, progress with a photo, completion with a camera photo,
 * cancelling after a confirm, and a notice that opens its to-do. assign creates a to-do for today
 * through the manager's API. call logs in again per request, so the server can be read as either
 * account while the UI is signed in as one. openTodos waits for a home text that differs by
 * account before opening 待办.
 */
package com.weltabex.oa.todos

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import android.Manifest
import com.weltabex.oa.AppRule
import com.weltabex.oa.Device
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.stubs.BackendSeed
import java.awt.image.BufferedImage
import java.time.LocalDate
import java.time.ZoneId
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TodoTest {
    @get:Rule
    val app = AppRule()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * An ISO date in the Asia/Shanghai zone, used both as planned_date and as the range of the
     * worker's query.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()

    /** A call to the server as this account from elsewhere (another device). */
    private fun call(login: String, password: String, path: String, method: String = "GET", body: JSONObject? = null) = runBlocking {
        AuthApi().request(path, method, body, AuthApi().login(login, password).token)
    }

    /** The manager assigns a to-do to the worker from elsewhere; returns its id. */
    private fun assign(title: String): String = call(
        "lijing", "manager123", "mobile/todos/create", "POST",
        JSONObject().put("title", title).put("assignee_id", BackendSeed.WORKER_EMPLOYEE).put("planned_date", today).put("due_date", JSONObject.NULL)
            .put("update_interval_days", 0).put("project_id", JSONObject.NULL),
    ).getJSONObject("task").getString("id")

    private fun workerStatus(id: String) = call("zhangwei", "worker123", "mobile/todos/$id").getJSONObject("task").getString("status")

    private fun openTodos(login: String, password: String) {
        app.login(login, password)
        // The manager account's home shows a different text from the worker's, so the wait depends
        // on the login.
        app.waitFor(if (login == "zhangwei") "首页" else "李静 · 管理员")
        app.click("待办")
        // Only the worker account waits for this control before the test goes on.
        if (login == "zhangwei") app.waitFor("\u5237\u65b0\u5f85\u529e")
    }

    /**
     * The field is found by the text it currently holds.
     */
    private fun replace(old: String, new: String) =
        app.compose.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)

    @Test
    fun weekListCountsBadgeRefreshAndWeeks() {
        assign("检查协信中心1号梯")
        openTodos("zhangwei", "worker123")
        app.waitFor("检查协信中心1号梯")
        app.waitFor("待处理 1 · 逾期 0")
        assign("更换门机皮带")
        app.click("刷新待办")
        app.waitFor("更换门机皮带")
        // The second to-do appears only after the refresh, and the pending count rises to 2.
        app.waitFor("待处理 2 · 逾期 0")
        app.click("上一周")
        // The previous week has no to-dos.
        app.waitFor("暂无待办")
        app.click("下一周")
        // The today cell carries the count 2.
        app.click("今天 2")
        app.waitFor("更换门机皮带")
        app.click("\u5168\u90e8\u65e5\u671f")
        app.waitFor("检查协信中心1号梯")
    }

    @Test
    fun managerAssignsAndTheWorkerGetsIt() {
        openTodos("lijing", "manager123")
        app.click("\u6d3e\u53d1")
        app.waitFor("执行人：未选择")
        app.compose.onNodeWithText("保存").assertIsNotEnabled()
        app.click("执行人：未选择")
        app.click("张伟")
        // Save stays disabled until both an assignee and a title are set.
        app.compose.onNodeWithText("保存").assertIsNotEnabled()
        app.type("\u4efb\u52a1\u6807\u9898", "回访观音桥商务大厦")
        app.click("保存")
        app.waitFor("回访观音桥商务大厦")
        // The worker's list for today holds the new to-do first.
        val tasks = call("zhangwei", "worker123", "mobile/todos?follow_up=1&start=$today&end=$today").getJSONArray("tasks")
        assertEquals("回访观音桥商务大厦", tasks.getJSONObject(0).getString("title"))
    }

    @Test
    fun editKeepsTheVersionAndAStaleOneGetsTheServersError() {
        val id = assign("检查3号货梯")
        openTodos("lijing", "manager123")
        app.click("检查3号货梯")
        app.click("\u4fee\u6539\u5f85\u529e")
        replace("检查3号货梯", "检查3号货梯门锁")
        app.click("保存")
        app.waitFor("检查3号货梯门锁")
        app.waitFor("李静 · 修改待办")
        app.click("\u4fee\u6539\u5f85\u529e")
        // Another update sent with version 2, the version the first in-app edit left, moves the
        // to-do on while the form is open. The form's save then carries a stale version, and the
        // server's error is shown.
        call(
            "lijing", "manager123", "mobile/todos/$id/actions", "POST",
            JSONObject().put("action", "update").put("version", 2).put("title", "他人修改").put("assignee_id", BackendSeed.WORKER_EMPLOYEE)
                .put("planned_date", today).put("due_date", JSONObject.NULL).put("project_id", JSONObject.NULL),
        )
        replace("检查3号货梯门锁", "检查3号货梯门锁一")
        app.click("保存")
        app.waitFor("待办已被他人修改，请刷新后重试")
    }

    @Test
    fun progressWithAPhotoShowsInTheHistory() {
        val photo = folder.newFile("site.jpg")
        // A 320×240 JPEG is written straight into the file.
        ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        assign("检查协信中心1号梯")
        openTodos("zhangwei", "worker123")
        app.click("检查协信中心1号梯")
        app.waitFor("李静 · 派发待办")
        app.waitFor("进展说明")
        app.type("进展说明", "已更换门锁")
        app.click("\u4ece\u76f8\u518c\u9009\u62e9")
        app.pick(photo)
        // 移除 appears once the photo is attached.
        app.waitFor("移除")
        app.click("\u66f4\u65b0\u8fdb\u5c55")
        app.waitFor("张伟 · 更新进展")
        app.waitFor("已更换门锁")
        app.waitFor("待办照片")
    }

    @Test
    fun workerCompletesAndTheManagerSeesIt() {
        val done = assign("检查协信中心1号梯")
        openTodos("zhangwei", "worker123")
        app.click("检查协信中心1号梯")
        Device.grant(Manifest.permission.CAMERA)
        app.click("\u62cd\u7167")
        app.compose.waitForIdle()
        // Device.camera delivers the shot only after the tap has settled and the camera was
        // requested.
        Device.camera(app.compose.activity)
        app.waitFor("移除")
        app.click("\u5b8c\u6210\u4efb\u52a1")
        app.waitFor("张伟 · 完成任务")
        app.waitFor("待办照片")
        app.waitFor("张伟 · 已完成")
        // The manager account reads the to-do as completed.
        assertEquals("completed", call("lijing", "manager123", "mobile/todos/$done").getJSONObject("task").getString("status"))
        app.click("\u8fd4\u56de")
        app.waitFor("李静 · 已完成")
    }

    @Test
    fun managerCancelsAfterTheConfirm() {
        val id = assign("更换门机皮带")
        openTodos("lijing", "manager123")
        app.click("更换门机皮带")
        app.click("\u53d6\u6d88\u5f85\u529e")
        app.waitFor("\u53d6\u6d88\u8fd9\u9879\u5f85\u529e\uff1f")
        app.click("\u5173\u95ed")
        // Closing the confirm changes nothing on the server.
        assertEquals("pending", workerStatus(id))
        app.click("\u53d6\u6d88\u5f85\u529e")
        // The confirm button has the same text as the button that opened it; onLast picks the last
        // node with that text.
        app.compose.onAllNodesWithText("\u53d6\u6d88\u5f85\u529e").onLast().performClick()
        app.waitFor("李静 · 取消待办")
        assertEquals("cancelled", workerStatus(id))
    }

    @Test
    fun aNoticeOpensItsTodo() {
        val id = assign("检查协信中心1号梯")
        workerStatus(id) // the worker reads it: the server records it as viewed
        app.login("lijing", "manager123")
        app.click("消息中心")
        // The notice about the worker's view opens the to-do, and its history shows it as viewed.
        app.click("张伟 更新了待办")
        app.waitFor("\u5904\u7406\u8bb0\u5f55")
        app.waitFor("张伟 · 已查看")
    }
}

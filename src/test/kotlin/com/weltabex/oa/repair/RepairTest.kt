package com.weltabex.oa.repair

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.weltabex.oa.AppRule
import com.weltabex.oa.auth.AuthApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RepairTest {
    @get:Rule
    val app = AppRule()

    /** A call to the server as this account from elsewhere (another device). */
    private fun call(login: String, password: String, path: String, method: String = "GET", body: JSONObject? = null) = runBlocking {
        AuthApi().request(path, method, body, AuthApi().login(login, password).token)
    }

    private fun serverOrder(id: String) = call("zhangwei", "worker123", "mobile/repairs/$id").getJSONObject("order")

    private fun openOrders() {
        app.login("zhangwei", "worker123")
        app.waitFor("首页")
        app.click("维修")
        app.click("旧版工单")
        app.waitFor("WX-1001")
    }

    @Test
    fun workerSeesQueuesSearchesAndRefreshes() {
        openOrders()
        app.waitFor("待我处理 1")
        app.click("已完成 1")
        app.waitFor("WX-1002")
        app.compose.onNode(hasSetTextAction() and hasText("搜索项目、梯号或工单")).performTextInput("客梯")
        app.waitFor("当前队列暂无工单")
        // Reported by the manager from elsewhere: after a refresh it waits on the manager's dispatch.
        call("lijing", "manager123", "mobile/repairs/create", "POST", JSONObject().put("id", "4c1f0a4e-0000-4000-8000-000000000001")
            .put("elevator_id", "e-xx-3").put("assignee_id", "").put("reported_at", 1_796_000_000_000L).put("issue", "底坑进水"))
        app.click("刷新")
        app.waitFor("等待中 1")
    }
}

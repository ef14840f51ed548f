/*
 * Checks the project directory reached from the account tab: search filtering, the project detail,
 * the map and dial intents, back navigation, and list order. Under Robolectric the activities the
 * app starts are recorded by the application's shadow. started() takes the next recorded intent,
 * so each click's intent is checked in the order the clicks happen.
 */
package com.weltabex.oa.directory

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import com.weltabex.oa.AppRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DirectoryTest {
    @get:Rule
    val app = AppRule()

    /**
     * Returns the next recorded intent and removes it from the queue.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun openDirectory() {
        app.login("zhangwei", "worker123")
        app.click("账户")
        app.click("项目资料")
        app.waitFor("搜索项目、城市或地址")
    }

    /**
     * Waits until no node shows the text.
     */
    private fun gone(text: String) = app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun searchOpenNavigateDialAndBackTwice() {
        openDirectory()
        // 协信中心 matches because its address, 重庆江北区建新北路 8 号, contains the term; 观音桥商务大厦 must drop
        // out.
        app.type("搜索项目、城市或地址", "建新")
        gone("观音桥商务大厦")
        app.click("协信中心")
        app.waitFor("3号货梯")
        app.waitFor("二维码编号：31105001201601")
        app.waitFor("张伟 · 张伟")
        app.click("地图导航")
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The address is URI-encoded into a geo query with 0,0 coordinates.
            assertEquals("geo:0,0?q=" + Uri.encode("重庆江北区建新北路 8 号"), it.data.toString())
        }
        app.click("拨打 02367001234")
        started().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:02367001234", it.data.toString())
        }
        // The first back, via the on-screen button, returns from the detail to the search list.
        app.click("返回")
        app.waitFor("搜索项目、城市或地址")
        // The second back goes through the system dispatcher and leaves the directory for the
        // account screen.
        app.compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.waitFor("退出登录")
    }

    @Test
    fun assignedProjectsComeFirstAndOwnersAreTheElevatorsOwn() {
        // Adds an unassigned project on the server before the directory loads.
        app.backend.server.store.projects.put(JSONObject().put("id", "p-zz").put("name", "渝北测试项目").put("assigned", false))
        openDirectory()
        // Compares the tops of the rows; the tops are printed in the message if the assigned
        // project is not above both others.
        val tops = listOf("协信中心", "观音桥商务大厦", "渝北测试项目").map { app.waitFor(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops.toString(), tops[0] < tops[1] && tops[0] < tops[2])
        app.click("观音桥商务大厦")
        app.waitFor("2-1 客梯")
        // Unlike 张伟 · 张伟 on 协信中心's elevator, this one reads 未分配 twice, so the owners come from
        // each elevator's own data.
        app.waitFor("未分配 · 未分配")
    }
}

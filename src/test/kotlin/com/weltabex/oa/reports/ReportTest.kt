/*
 * Tests the daily report screen: loading and refreshing the week, moving between weeks and days,
 * the failed-load and expired-login messages, and the draft kept per user and per date in
 * SharedPreferences. Reports sent from elsewhere go straight to the server through AuthApi, so the
 * screen shows them only after a refresh. The drafts file is named for the worker's user id. Its
 * keys are the ISO date followed by .plan or .content.
 */
package com.weltabex.oa.reports

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import com.weltabex.oa.auth.AuthApi
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReportTest {
    @get:Rule
    val app = AppRule()

    /**
     * Taken in the Asia/Shanghai zone, not the machine's, for the date labels and draft keys the
     * tests build.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Read again on each access, so it reflects writes the app made meanwhile.
     */
    private val drafts get() = context.getSharedPreferences("daily_report_drafts_u-worker", Context.MODE_PRIVATE)

    private fun openReports() {
        app.login("zhangwei", "worker123")
        app.click("日报")
        app.waitFor("提交日报")
    }

    /** Sends a report as the worker from elsewhere (another device), straight to the server. */
    private fun reportFromElsewhere(date: LocalDate, content: String) = runBlocking {
        // The plan is sent empty.
        AuthApi().submitReport(AuthApi().login("zhangwei", "worker123"), date.toString(), content, "")
    }

    @Test
    fun weekOfReportsLoadsAndRefreshes() {
        openReports()
        app.waitFor("$today 日报")
        reportFromElsewhere(today, "更换门机皮带")
        app.click("刷新")
        app.waitFor("日报已提交")
        app.waitFor("更换门机皮带")
    }

    @Test
    fun weekCardMovesWeeksSelectsDaysAndMarksReports() {
        // with(MONDAY) moves to Monday of the current ISO week, and minusWeeks(1) then gives last
        // week's Monday.
        val lastMonday = today.with(DayOfWeek.MONDAY).minusWeeks(1)
        reportFromElsewhere(lastMonday, "协信中心例行维保")
        openReports()
        // The reports' week strip draws no plans (no demo schedule, no plan panel).
        assertEquals(0, app.compose.onAllNodesWithText("工作安排", substring = true).fetchSemanticsNodes().size)
        app.click("下一周")
        app.waitFor("这一天还未到，可在今天的日报里填写明日计划。")
        app.click("今天")
        app.waitFor("提交日报")
        app.click("上一周")
        app.waitFor("协信中心例行维保")
        val tuesday = lastMonday.plusDays(1)
        // Day cells are labelled with month, day and whether a report exists. The Tuesday after
        // lastMonday has none.
        app.click("${tuesday.monthValue}月${tuesday.dayOfMonth}日，暂无日报")
        app.waitFor("$tuesday 日报")
        app.waitFor("当日暂无已提交日报。")
        app.click("${lastMonday.monthValue}月${lastMonday.dayOfMonth}日，已提交日报")
        app.waitFor("协信中心例行维保")
    }

    @Test
    fun failedLoadOffersReloadAndExpiredLoginAsksToLogInAgain() {
        openReports()
        // With the stub server stopped, the refresh fails and reload is offered.
        app.backend.server.stop()
        app.click("刷新")
        app.waitFor("重新加载")
        app.backend.server.start()
        app.click("重新加载")
        app.waitFor("提交日报")
        // revokeAll invalidates the worker's tokens, so the next request is refused as an expired
        // login.
        app.backend.server.store.revokeAll("u-worker")
        app.click("刷新")
        app.waitFor("登录已失效，请退出后重新登录。")
    }

    @Test
    fun draftIsKeptPerUserAndDateAndBlankCannotBeSubmitted() {
        openReports()
        app.compose.onNodeWithText("提交日报").assertIsNotEnabled()
        // Content made only of spaces still leaves submit disabled.
        app.type("今日工作内容", "   ")
        app.compose.onNodeWithText("提交日报").assertIsNotEnabled()
        app.type("明日计划（选填）", "观音桥 2-1 维保")
        app.click("首页")
        // Leaving and reopening 日报 must restore the plan from the saved draft.
        app.click("日报")
        app.waitFor("观音桥 2-1 维保")
        assertEquals("观音桥 2-1 维保", drafts.getString("$today.plan", null))
        // recreate destroys and rebuilds the activity, and the draft survives it through
        // SharedPreferences.
        app.compose.activityRule.scenario.recreate()
        app.waitFor("提交日报")
        app.waitFor("观音桥 2-1 维保")
        app.type("今日工作内容", "协信中心例行维保")
        app.compose.onNodeWithText("提交日报").assertIsEnabled()
        // The stored content is compared after trim.
        assertEquals("协信中心例行维保", drafts.getString("$today.content", null)?.trim())
    }

    @Test
    fun submitShowsTheServersReportAndClearsTheDraft() {
        openReports()
        // The content is padded with spaces; the server stores it trimmed.
        app.type("今日工作内容", "  协信中心例行维保  ")
        app.click("提交日报")
        app.waitFor("日报已提交")
        app.waitFor("协信中心例行维保")
        // The plan left empty shows as 未填写.
        app.waitFor("未填写")
        // A successful submit removes the content draft for today.
        assertNull(drafts.getString("$today.content", null))
        assertEquals("协信中心例行维保", app.backend.server.store.reports.single().getString("content"))
    }

    @Test
    fun failedSubmitKeepsTheDraft() {
        openReports()
        app.type("今日工作内容", "协信中心例行维保")
        app.backend.server.store.revokeAll("u-worker")
        app.click("提交日报")
        // A refused submit keeps the draft in the preferences and in the field.
        app.waitFor("登录已失效，草稿已保留，请重新登录。")
        assertEquals("协信中心例行维保", drafts.getString("$today.content", null))
        app.waitFor("协信中心例行维保")
    }
}

/*
 * Drives the inventory screens of the repair section through the UI under Robolectric, then checks
 * the results by signing in again through AuthApi as if from another device. stock logs in, may
 * post one inventory action, and then reads page 1 of the inventory. issue and warehouse build on
 * stock: issue seeds holdings before the UI opens, and warehouse reads a part's warehouse quantity
 * afterwards. Each UI test first seeds through the API, then opens a tab with openInventory, which
 * waits until the issue button is enabled so that later taps land on loaded data.
 */
package com.weltabex.oa.repair

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.weltabex.oa.AppRule
import com.weltabex.oa.auth.AuthApi
import java.util.UUID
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
class InventoryTest {
    @get:Rule
    val app = AppRule()

    /** The inventory as this account reads it from elsewhere (another device). */
    private fun stock(login: String, password: String, action: String? = null, body: JSONObject? = null) = runBlocking {
        // Each call logs in afresh, so the token never outlives one helper call.
        val token = AuthApi().login(login, password).token
        // When action is given, body must be non-null, or the !! throws. A new random request_key
        // goes into the body on every call, so repeated issues with identical lines are sent as
        // distinct requests. The POST's reply is dropped.
        if (action != null) AuthApi().request("mobile/inventory/$action", "POST", body!!.put("request_key", UUID.randomUUID().toString()), token)
        // The GET runs after the optional POST, so the caller sees page 1 as the action left it.
        AuthApi().request("mobile/inventory?page=1", "GET", token = token)
    }

    /**
     * Issues one line of a part to the worker account. The quantity is a decimal string, so twenty
     * issues of "0.1" add up to the 2 that the holdings check expects.
     */
    private fun issue(part: String, quantity: String) = stock(
        "zhangwei", "worker123", "issue",
        JSONObject().put("kind", "issue").put("note", "").put("lines", JSONArray().put(JSONObject().put("part_id", part).put("quantity", quantity))),
    )

    /**
     * Reads the manager account's page 1 and returns the warehouseQuantity string of the part with
     * this id. first throws NoSuchElementException if that part is not on the page.
     */
    private fun warehouse(part: String) = stock("lijing", "manager123").getJSONArray("parts").let { parts ->
        (0 until parts.length()).map { parts.getJSONObject(it) }.first { it.getString("id") == part }.getString("warehouseQuantity")
    }

    private fun openInventory(tab: String) {
        app.login("zhangwei", "worker123")
        app.waitFor("首页")
        app.click("维修")
        app.click(tab)
        // The operation buttons wait for the first load.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("领用配件") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Brings a row of the (lazy) list on screen. */
    private fun scrollTo(text: String) =
        app.compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun replace(label: String, text: String) =
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun workerSeesHeldPartsHoldingsSearchAndPagedMovements() {
        issue("part-belt", "2")
        // Twenty movements of 0.1 each make the oil holding 2. They are newer than the belt issue,
        // so the belt movement falls off the first page of movements and only shows after 加载更多流水.
        repeat(20) { issue("part-oil", "0.1") }
        openInventory("我的配件")
        app.waitFor("门机皮带 · HTD-5M")
        app.waitFor("持有 2 条")
        app.waitFor("持有 2 升")
        replace("搜索", "导轨")
        app.waitFor("导轨油")
        // Searching 导轨 must drop the belt row; waitUntil polls until no node with its text
        // remains.
        app.compose.waitUntil { app.compose.onAllNodes(hasText("门机皮带 · HTD-5M")).fetchSemanticsNodes().isEmpty() }
        // Clearing the search brings every held part back before the tab changes.
        replace("搜索", "")
        app.click("持有明细")
        app.waitFor("张伟 持有 2 条")
        app.click("流水")
        app.waitFor("领用 · 导轨油 0.1 升")
        scrollTo("加载更多流水")
        app.click("加载更多流水")
        scrollTo("领用 · 门机皮带 · HTD-5M 2 条")
    }

    @Test
    fun workerIssuesPartsToThemself() {
        openInventory("我的配件")
        app.click("领用配件")
        app.waitFor("搜索配件")
        replace("搜索配件", "感应")
        app.click("平层感应器 · GLS-126")
        replace("数量", "2")
        app.click("加入本次领用")
        app.waitFor("平层感应器 · GLS-126 个 × 2")
        scrollTo("确认领用")
        app.click("确认领用")
        app.waitFor("持有 2 个")
        // Issuing 2 of this part leaves "2" in the warehouse as the manager reads it, compared as
        // a string.
        assertEquals("2", warehouse("part-sensor"))
    }

    @Test
    fun anInvalidQuantityIsNotSent() {
        openInventory("我的配件")
        app.click("领用配件")
        app.click("门机皮带 · HTD-5M")
        // 1.2345 has four decimals, one more than the form accepts, so the line is never added and
        // confirming finds an empty list.
        replace("数量", "1.2345")
        app.click("加入本次领用")
        app.waitFor("数量必须大于零，最多三位小数")
        scrollTo("确认领用")
        app.click("确认领用")
        app.waitFor("请先添加配件")
        // No movement reached the server from this form.
        assertEquals(0, stock("lijing", "manager123").getJSONArray("movements").length())
    }

    @Test
    fun inventoryManagerReceivesAndWritesOffStock() {
        // A worker the administrator lets manage inventory.
        val accounts = app.backend.server.store.accounts
        // Copies the first stored account with canManageInventory set, before the app logs in, so
        // the 配件管理 tab is offered. The test relies on that account being the one openInventory
        // logs in with.
        accounts[0] = accounts[0].copy(canManageInventory = true)
        openInventory("配件管理")
        app.waitFor("仓库 10 · 员工持有 0 条")
        app.click("购买入库")
        app.click("门机皮带 · HTD-5M")
        replace("数量", "5")
        replace("采购单价（可选，仅内部）", "35.5")
        app.click("加入本次入库")
        app.click("新建配件")
        app.waitFor("配件名称")
        replace("配件名称", "安全钳")
        replace("配件型号", "AQ-1")
        replace("单位", "套")
        app.click("加入本次入库")
        app.waitFor("安全钳 · AQ-1 套 × 1")
        scrollTo("确认入库")
        app.click("确认入库")
        // Receiving 5 moves the belt's warehouse from 10 to 15, and the new part starts at the
        // default quantity of 1.
        app.waitFor("仓库 15 · 员工持有 0 条")
        app.waitFor("仓库 1 · 员工持有 0 套")
        app.click("损耗调整")
        app.click("导轨油")
        replace("数量", "2.5")
        scrollTo("损耗原因")
        replace("损耗原因", "漏油")
        scrollTo("确认损耗调整")
        app.click("确认损耗调整")
        app.waitFor("仓库 15 · 员工持有 0 条")
        // After the 2.5 write-off, the oil's warehouse must read exactly "10". The comparison is
        // on the string, so "10.0" would fail.
        assertEquals("10", warehouse("part-oil"))
    }

    @Test
    fun partsUsedOnANewSheetComeOffTheEngineersHoldings() {
        issue("part-belt", "2")
        app.login("zhangwei", "worker123")
        app.waitFor("首页")
        app.click("维修")
        app.click("新建维修单")
        app.click("协信中心")
        app.click("1号客梯")
        app.type("故障原因", "门机皮带断裂")
        app.type("处理结果", "更换门机皮带")
        scrollTo("重新读取持有配件")
        app.click("重新读取持有配件")
        app.click("门机皮带 2条")
        replace("使用数量", "1")
        app.click("添加用量")
        scrollTo("提交维修单")
        app.click("提交维修单")
        app.waitFor("现场记录")
        val mine = stock("zhangwei", "worker123")
        // Holding 2 and using 1 on the sheet leaves 1. Index 0 assumes the belt is the only
        // holding and the use is the newest movement.
        assertEquals("1", mine.getJSONArray("holdings").getJSONObject(0).getString("quantity"))
        val used = mine.getJSONArray("movements").getJSONObject(0)
        // The use movement must carry the number of the first sheet in the store, which is the one
        // the app just submitted.
        assertEquals("use" to app.backend.server.store.repairSheets.first().getString("number"), used.getString("kind") to used.getString("sheetNumber"))
    }
}

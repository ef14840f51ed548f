/*
 * Shows repair staff their parts stock and records stock movements: a list screen with a parts
 * view, a per-employee holdings view and a movement log, plus a form that takes its place to
 * receive, issue or write off parts. InventoryScreen loads one snapshot through an
 * InventorySource, keyed on a reload counter and the employee filter. It pages further log entries
 * on demand and opens InventoryForm by storing a stock kind in saved state. The form's inputs are
 * plain MutableState objects shared down the composables, and its lines sit in one JSONArray
 * changed in place, so a tick counter is bumped after each change to redraw the list. addLine
 * checks and appends a line; submit builds the JSON payload, reuses one request key while the
 * payload is unchanged, and posts it in a coroutine while a submitting flag disables the inputs.
 * Quantities stay decimal strings throughout, checked by validStockQty and shown through stockQty.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.auth.AuthSession
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Stock movement kinds and their display labels.
val stockKinds = mapOf("receive" to "入库", "issue" to "领用", "use" to "维修使用", "loss" to "损耗调整")

/**
 * Normalises a decimal string for display by dropping trailing zeros without switching to exponent
 * form, e.g. "2.500" becomes "2.5" and "100.0" becomes "100". Text that does not parse as a
 * number, including blank text, is returned unchanged.
 */
fun stockQty(value: String) =
    value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: value

// Positive, at most three decimal places, and no larger than 999999999.
fun validStockQty(value: String): Boolean {
    // Unparsable or blank text fails here, before any comparison.
    val quantity = value.toBigDecimalOrNull() ?: return false
    // Scale counts the decimals as written, so "1.5000" fails at scale 4 even though it equals
    // 1.5, while "0.001" is the smallest value that passes.
    return quantity > java.math.BigDecimal.ZERO &&
        quantity.scale() <= 3 && quantity <= java.math.BigDecimal("999999999")
}

/**
 * A two-tab row whose second title depends on managerMode; selectedIndex is passed to TabRow as
 * given.
 */
@Composable
fun InventoryTabs(selectedIndex: Int, managerMode: Boolean, onSelect: (Int) -> Unit) {
    TabRow(selectedTabIndex = selectedIndex) {
        // Each tab's click lambda is remembered per onSelect and index, so a tab keeps the same
        // instance across recompositions.
        listOf("维修单", if (managerMode) "配件管理" else "我的配件").forEachIndexed { index, title ->
            Tab(selected = index == selectedIndex, onClick = remember(onSelect, index) { { onSelect(index) } }, text = { Text(title) })
        }
    }
}

/**
 * The top-level stock screen works out the user's rights, loads InventoryData and shows the list
 * views. While a form kind is set, it shows InventoryForm in their place instead.
 */
@Composable
fun InventoryScreen(
    modifier: Modifier,
    session: AuthSession,
    user: AppUser,
    source: InventorySource? = null,
) {
    // Without an injected source, the screen talks to the backend for the current session.
    val api = source ?: remember(session) { InventoryApi(session) }
    val scope = rememberCoroutineScope()
    // canManage widens the list views (warehouse figures, employee filter). canAdjust gates the
    // receive and loss forms and is narrower: an OWNER without the inventory flag gets the first
    // but not the second.
    val canManage = user.role in listOf(AppRole.MANAGER, AppRole.OWNER) || user.canManageInventory
    val canAdjust = user.role == AppRole.MANAGER || user.canManageInventory
    var data by remember { mutableStateOf<InventoryData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Kept as state objects: the view chips, search, employee filter, retry and operation buttons
    // write them directly.
    val reloadKey = remember { mutableIntStateOf(0) }
    // The chosen view, the search text, the employee filter and the open form use rememberSaveable
    // and survive recreation. data, history and nextPage do not; the load effect fills them again
    // on the first composition.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    val employee = rememberSaveable { mutableStateOf("") }
    val form = rememberSaveable { mutableStateOf<String?>(null) }
    // formType reads and writes form; operationButtons put a stock kind key into it and the form's
    // callbacks set it back to null.
    var formType by form
    // The page number for the next log request, or null when the last response reported no further
    // page.
    var nextPage by remember { mutableStateOf<Int?>(null) }
    // The log entries shown in the flow view are kept apart from data.logs so later pages can be
    // appended; each full load resets them to the first page.
    var history by remember { mutableStateOf<List<InventoryLog>>(emptyList()) }

    // Any change of reloadKey, api or employee cancels the running load and starts a new one. A
    // blank filter is sent as null.
    LaunchedEffect(reloadKey.intValue, api, employee.value) {
        loading = true
        error = null
        try {
            // One call supplies the whole snapshot: data for the parts, holders and employees,
            // plus the first log page and its next page number.
            val result = api.load(employee.value.takeIf { it.isNotBlank() })
            data = result
            history = result.logs
            nextPage = result.nextPage
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a load replaced by a newer key stops quietly
            // instead of showing an error.
            throw e
        } catch (e: Exception) {
            // A failed load keeps the previous data on screen and shows the exception message, or
            // a fixed fallback message when there is none.
            error = e.message ?: "\u5e93\u5b58\u8bfb\u53d6\u5931\u8d25"
        } finally {
            loading = false
        }
    }

    // While a form kind is set, the form replaces the whole screen; the early return skips
    // building the list.
    if (formType != null) {
        // If data is not loaded yet, for example when the saved form kind comes back after
        // recreation, the form gets an empty InventoryData, so its pickers start with nothing to
        // choose.
        InventoryForm(
            formType!!,
            canAdjust,
            data ?: InventoryData(emptyList(), emptyList(), emptyList(), emptyList(), null),
            api,
            { formType = null },
            {
                // Saving closes the form and bumps reloadKey, so the effect fetches fresh stock
                // and a new first log page.
                formType = null
                reloadKey.intValue++
            },
        )
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("inventory-screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                operationButtons(user, data, form, canAdjust)
                // Refresh is disabled while a load runs; a click bumps the same key the load
                // effect watches.
                TextButton({ reloadKey.intValue++ }, enabled = !loading, content = ComposableSingletonsInventory.`refreshButtonText`)
            }
        }
        item { viewChips(canManage, selectedTab, employee) }
        // Only managers get the employee filter, and only outside the first view. Picking an entry
        // changes employee and so restarts the load with that filter.
        if (canManage && selectedTab.intValue != 0) item { employeeDropdown(data, employee) }
        item { searchField(query) }
        if (loading) {
            item(content = ComposableSingletonsInventory.`loadingIndicatorItem`)
        }
        error?.let { message ->
            item { errorItem(message, reloadKey) }
        }
        val search = query.value
        // matches is a case-insensitive substring test, and a blank search matches every row.
        fun matches(text: String) = search.isBlank() || text.contains(search, ignoreCase = true)
        when (selectedTab.intValue) {
            // In the first view, a non-manager sees only parts whose held value parses to a
            // positive number, so "0", "-1" or unparsable text hides the part. Managers see every
            // part that matches the search.
            0 -> {
                // Workers see the parts they hold; the warehouse list is for those who manage it.
                val parts = data?.parts.orEmpty().filter { matches(it.title) && (canManage || (it.held.toBigDecimalOrNull()?.signum() ?: 0) == 1) }
                // The empty hint appears only once data has loaded, so nothing shows during the
                // first load; its wording follows canAdjust.
                if (data != null && parts.isEmpty()) item(content = emptyInventoryText(canAdjust))
                items(parts, key = ::inventoryItemKey) { InventoryItemRow(it, canManage) }
            }
            1 -> {
                // A holder matches on part and model joined into one string, so with part "AB" and
                // model "CD" the search "BC" also matches.
                val holders = data?.holders.orEmpty().filter { matches(it.part + it.model) }
                if (data != null && holders.isEmpty()) item(content = ComposableSingletonsInventory.`noHoldingRecordsText`)
                items(holders, key = ::inventoryHolderKey) { InventoryHolderRow(it) }
            }
            else -> {
                // The flow view filters the accumulated history rather than data.logs, so pages
                // added by the button stay searchable.
                val logs = history.filter { matches(it.part + it.model) }
                if (data != null && logs.isEmpty()) item(content = ComposableSingletonsInventory.`noStockFlowText`)
                items(logs, key = ::inventoryLogKey) { InventoryLogRow(it) }
            }
        }
        // The load-more button exists only in the flow view, and only while the latest response
        // gave a next page.
        nextPage?.takeIf { selectedTab.intValue == 2 }?.let { page ->
            item {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // Uses the current employee filter. The result is appended to the
                            // pages already shown; a movement added meanwhile shifts the pages, so
                            // one already shown may come again and would repeat a list key.
                            val more = api.load(employee.value.takeIf { it.isNotBlank() }, page)
                            // distinctBy keeps the first entry for each id, so an entry that comes
                            // back on a later page is dropped instead of being shown twice.
                            history = (history + more.logs).distinctBy { it.id }
                            // The newest response's page number replaces the old one, and null
                            // hides the button.
                            nextPage = more.nextPage
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A failed page keeps the history already shown and uses the same
                            // error row, whose retry triggers a full reload.
                            error = e.message ?: "\u5e93\u5b58\u8bfb\u53d6\u5931\u8d25"
                        }
                    }
                }, content = ComposableSingletonsInventory.`loadMoreFlowText`)
            }
        }
    }
}

/**
 * Each button only stores a stock kind in operation, which InventoryScreen reads as the open form.
 * The WORKER role gets the issue form, and admin (the caller's canAdjust) adds receive and loss.
 * All of them wait for data, and loss also needs at least one part to adjust.
 */
@Composable
private fun FlowRowScope.operationButtons(user: AppUser, data: InventoryData?, operation: MutableState<String?>, admin: Boolean) {
    if (user.role == AppRole.WORKER) Button({ operation.value = "issue" }, Modifier.testTag("inventory-issue"), enabled = data != null, content = ComposableSingletonsInventory.`receiveButtonContent`)
    if (admin) {
        Button({ operation.value = "receive" }, enabled = data != null, content = ComposableSingletonsInventory.`purchaseInButtonText`)
        OutlinedButton({ operation.value = "loss" }, enabled = data?.parts?.isNotEmpty() == true, content = ComposableSingletonsInventory.`wearAdjustButtonText`)
    }
}

@Composable
private fun LazyItemScope.errorItem(error: String, reload: MutableIntState) {
    Text(error, color = MaterialTheme.colorScheme.error)
    // Retry bumps the reload key the load effect is keyed on, which starts a fresh load.
    TextButton({ reload.value += 1 }) { Text("再次尝试") }
}

@Composable
private fun LazyItemScope.viewChips(admin: Boolean, view: MutableIntState, employee: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The labels change with admin, but InventoryScreen always reads index 0, 1 and 2 as
        // parts, holders and log. Picking index 0 also clears the employee filter, which restarts
        // the load if a filter was set.
        listOf(if (admin) "仓库" else "持有", if (admin) "员工持有" else "持有明细", "流水").forEachIndexed { i, label ->
            FilterChip(view.intValue == i, { view.intValue = i; if (i == 0) employee.value = "" }, { Text(label) }, Modifier.testTag("inventory-view-$i"))
        }
    }
}

@Composable
private fun LazyItemScope.searchField(query: MutableState<String>) = OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("搜索") }, singleLine = true)

/**
 * The empty key stands for all employees and is sent as no filter. The other options are the id
 * and name pairs from data.employees, or none before the first load.
 */
@Composable
private fun LazyItemScope.employeeDropdown(data: InventoryData?, employee: MutableState<String>) =
    StockDropdown("员工", listOf("" to "全部员工") + (data?.employees ?: emptyList()), employee.value, { employee.value = it })

/**
 * Returns the item content itself, so the caller can pass it straight to item(content = ...); the
 * hint text depends on canBuy.
 */
private fun emptyInventoryText(canBuy: Boolean): @Composable LazyItemScope.() -> Unit = {
    Text(
        if (canBuy) "暂无配件，可通过购买入库建立库存。"
        else "暂无持有配件，可先领用；使用时在维修单登记实际用量。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private fun inventoryItemKey(item: InventoryItem) = item.id

/**
 * The key joins the employee id and the part id as plain text.
 */
private fun inventoryHolderKey(holder: InventoryHolder) = holder.employeeId + holder.partId

private fun inventoryLogKey(log: InventoryLog) = log.id

/**
 * A button that opens a menu of key and text pairs; it reports the picked key through onSelect and
 * keeps no selection of its own.
 */
@Composable
internal fun StockDropdown(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
) {
    // Each dropdown has its own expanded flag, which starts closed whenever the dropdown enters
    // composition.
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            // Shows the text of the option whose key equals selected, or a placeholder when none
            // matches; e.g. selected "" with an option ("", all employees) shows that option's
            // text.
            val text = options.firstOrNull { it.first == selected }?.second ?: "请选择"
            Text(
                "$label：$text",
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text("⌄")
        }
        // The height cap makes long option lists scroll inside the menu.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.heightIn(max = 320.dp),
        ) {
            // Picking an option calls onSelect with its key and then closes the menu; dismissing
            // closes it without a call.
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        onSelect(value)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

/**
 * Checks the part being edited and appends it to lines as a JSON object, then copies lines into
 * linesText and clears most inputs. lines is changed in place, so the caller has to trigger its
 * own redraw.
 */
private fun addLine(
    lines: JSONArray,
    mode: String,
    partId: MutableState<String>,
    customMode: MutableState<Boolean>,
    customName: MutableState<String>,
    customModel: MutableState<String>,
    customUnit: MutableState<String>,
    quantity: MutableState<String>,
    costText: MutableState<String>,
    linesText: MutableState<String>,
    error: MutableState<String?>,
) {
    // The checks run in this order and stop at the first failure, which leaves lines and the
    // inputs untouched.
    if (!validStockQty(quantity.value)) { error.value = "数量必须大于零，最多三位小数"; return }
    if (customMode.value && customName.value.isBlank()) { error.value = "请填写配件名称"; return }
    if (!customMode.value && partId.value.isBlank()) { error.value = "请选择配件"; return }
    // Only lines for existing parts are compared. A custom line has no part_id, so two custom
    // lines with the same name are both kept.
    for (index in 0 until lines.length()) {
        if (lines.getJSONObject(index).optString("part_id") == partId.value && partId.value.isNotBlank()) {
            error.value = "同一配件请先移除原用量，再修改数量"
            return
        }
    }
    // Quantity is stored exactly as typed, e.g. "2.50" stays "2.50"; stockQty normalises it only
    // for display.
    val line = JSONObject().put("quantity", quantity.value)
    if (customMode.value) {
        line.put("name", customName.value.trim())
            .put("model", customModel.value.trim())
            .put("unit", customUnit.value.trim().ifBlank { "个" })
    } else {
        // An existing part is sent by id alone; its name, model and unit are not copied into the
        // line.
        line.put("part_id", partId.value)
    }
    // Only receive lines carry a unit cost, taken as typed when the field is not blank; it is not
    // checked here.
    if (mode == "receive" && costText.value.isNotBlank()) line.put("unit_cost", costText.value)
    lines.put(line)
    linesText.value = lines.toString()
    // After a successful add, the part choice, name, model and cost are cleared and quantity goes
    // back to "1". The custom flag and the unit are kept for the next line.
    partId.value = ""
    customName.value = ""
    customModel.value = ""
    quantity.value = "1"
    costText.value = ""
    error.value = null
}

/**
 * Builds the request body for one stock action, checks it, and posts it through repository in
 * scope. onSaved runs only after a post succeeds.
 */
private fun submit(
    mode: String,
    lines: JSONArray,
    scope: CoroutineScope,
    partId: MutableState<String>,
    quantity: MutableState<String>,
    note: MutableState<String>,
    employeeId: MutableState<String>,
    error: MutableState<String?>,
    lastPayload: MutableState<String>,
    requestKey: MutableState<String>,
    submitting: MutableState<Boolean>,
    repository: InventorySource,
    onSaved: () -> Unit,
) {
    val payload = JSONObject().put("kind", mode).put("note", note.value.trim())
    // A loss posts one part with its quantity and a required reason. A blank employeeId leaves out
    // employee_id, which is how the loss dropdown's warehouse entry is sent.
    if (mode == "loss") {
        if (partId.value.isBlank() || !validStockQty(quantity.value) || note.value.isBlank()) {
            error.value = "请选择配件、填写数量和损耗原因"; return
        }
        payload.put("part_id", partId.value).put("quantity", quantity.value)
        if (employeeId.value.isNotBlank()) payload.put("employee_id", employeeId.value)
    } else {
        // Receive and issue post the gathered lines, and need at least one.
        if (lines.length() == 0) { error.value = "请先添加配件"; return }
        payload.put("lines", lines)
    }
    // A new request key is issued only when the payload changes, so a retry of the same payload reuses it.
    val rawPayload = payload.toString()
    // The comparison uses the payload before request_key is added. Pressing submit twice after a
    // failure sends the same key, while removing a line first yields a new one.
    if (lastPayload.value != rawPayload) {
        lastPayload.value = rawPayload
        requestKey.value = UUID.randomUUID().toString()
    }
    payload.put("request_key", requestKey.value)
    // submitting is set before the launch and cleared in finally, so the form stays disabled for
    // the whole request, failures included.
    submitting.value = true
    error.value = null
    scope.launch {
        try {
            // The mode names the action: receive, issue or loss.
            repository.submit(mode, payload)
            // onSaved runs only when the post did not throw; for InventoryScreen it closes the
            // form and reloads.
            onSaved()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // On failure the form stays open with its inputs and lines intact, and shows the
            // message or a fixed fallback.
            error.value = exception.message ?: "提交失败，请重试"
        } finally {
            submitting.value = false
        }
    }
}

/**
 * The back arrow is disabled while a submit runs, so the form cannot be left mid-request through
 * it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun inventoryTopBar(title: String, onBack: () -> Unit, submitting: MutableState<Boolean>) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { IconButton(onBack, enabled = !submitting.value, content = ComposableSingletonsInventory.`backIcon`) },
    )
}

/**
 * A single-card layout of the stock form. A loss picks one part, a quantity, a reason and an
 * optional employee; receive and issue gather lines from an existing or a custom part, and the
 * list below shows each line with a remove button.
 */
@Composable
private fun inventoryContent(
    mode: String,
    data: InventoryData,
    partId: MutableState<String>,
    customMode: MutableState<Boolean>,
    customName: MutableState<String>,
    customModel: MutableState<String>,
    customUnit: MutableState<String>,
    quantity: MutableState<String>,
    costText: MutableState<String>,
    note: MutableState<String>,
    employeeId: MutableState<String>,
    lines: JSONArray,
    linesText: MutableState<String>,
    error: MutableState<String?>,
    lastPayload: MutableState<String>,
    requestKey: MutableState<String>,
    scope: CoroutineScope,
    repository: InventorySource,
    onSaved: () -> Unit,
    title: String,
    submitting: MutableState<Boolean>,
    padding: PaddingValues,
) {
    LazyColumn(
        Modifier.fillMaxSize().padding(padding).imePadding(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The subtitle differs between loss and the line-based kinds.
        item { Title(title, if (mode == "loss") "填写配件、数量和原因，保存后扣减库存" else "搜索现有配件，或临时录入新配件") }
        item {
            OaCard {
                if (mode == "loss") {
                    // The field shows the chosen part as name and model, or its label when the id
                    // matches no part.
                    SelectField("配件", data.parts.find { it.id == partId.value }?.let { "${it.name} · ${it.model}" }) {
                            label, onSelected -> ListPickerButton(label, {
                            data.parts.map { part -> part.id to part.display() } }, onSelected
                    ) }
                    Spacer(Modifier.height(10.dp)); OaTextField(quantity.value, { quantity.value = it }, "数量", keyboardType = KeyboardType.Decimal); Spacer(Modifier.height(10.dp)); OaTextField(note.value, { note.value = it }, "损耗原因")
                    SelectField("责任员工（可选）", data.employees.find { it.id == employeeId.value }?.name) {
                            label, onSelected -> ListPickerButton(label, {
                            data.employees.map { employee -> employee.id to employee.name } }, onSelected
                    ) }
                } else {
                    // Toggling the custom switch clears the part choice and the custom name and
                    // model, so a line never mixes both sources.
                    SwitchRow("配件不在列表中，临时新增", customMode.value) { customMode.value = it; partId.value = ""; customName.value = ""; customModel.value = "" }
                    if (customMode.value) {
                        OaTextField(customName.value, { customName.value = it }, "新配件名称")
                        Spacer(Modifier.height(10.dp)); OaTextField(customModel.value, { customModel.value = it }, "型号")
                        Spacer(Modifier.height(10.dp)); OaTextField(customUnit.value, { customUnit.value = it }, "单位")
                    } else {
                        // The hint shows when there are no parts to pick from, pointing to the
                        // custom switch.
                        if (data.parts.isEmpty()) EmptyState("第一次使用请打开临时新增，或先到电脑端维护配件。")
                        SelectField("选择现有配件", data.parts.find { it.id == partId.value }?.let { "${it.name} · ${it.model}" }) {
                                label, onSelected -> ListPickerButton(label, {
                                data.parts.map { part -> part.id to part.display() } }, onSelected
                        ) }
                    }
                    Spacer(Modifier.height(10.dp))
                    OaTextField(quantity.value, { quantity.value = it }, "数量", keyboardType = KeyboardType.Decimal)
                    Spacer(Modifier.height(10.dp)); OaTextField(costText.value, { costText.value = it }, "成本单价（可选）", keyboardType = KeyboardType.Decimal)
                    Spacer(Modifier.height(14.dp))
                    // The add button names the kind: receive for "receive", and the issue wording
                    // for every other kind.
                    OutlineButton(
                        "加入本次${if (mode == "receive") "入库" else "领用"}",
                        { addLine(lines, mode, partId, customMode, customName, customModel, customUnit, quantity, costText, linesText, error) }
                        , fill = true
                    )
                }
                if (error.value != null) { Spacer(Modifier.height(10.dp)); ErrorText(error.value) }
                Spacer(Modifier.height(14.dp))
                // The button label comes from stockKinds; while submitting it is disabled and
                // shows the progress text.
                PrimaryButton("确认${stockKinds[mode]}", { submit(mode, lines, scope, partId, quantity, note, employeeId, error, lastPayload, requestKey, submitting, repository, onSaved) }, !submitting.value, submitting.value)
            }
        }
        // Only receive gets the section header, but the lines below are listed for every kind.
        if (mode == "receive") item { Section("本次入库明细", "可逐条移除，避免一次性录错数量") }
        items(lines.length()) { index ->
            val line = lines.getJSONObject(index)
            // Existing parts show their display title; custom lines fall back to the model, name
            // and unit stored in the JSON.
            val found = data.parts.find { it.id == line.optString("part_id") }?.display() ?: "${line.optString("model")} ${line.optString("name")} · ${line.optString("unit")}"
            OaCard {
                Text(found, fontWeight = FontWeight.Bold)
                Text("数量 ${line.optString("quantity")}", color = MaterialTheme.oaColors.textMuted)
                OutlineButton(
                    "移除", {
                        // Removing copies every other line into a new array and refills lines in
                        // place, so the caller's array stays the same object; linesText and the
                        // request key are renewed as well.
                        val updated = JSONArray()
                        for (oldIndex in 0 until lines.length()) if (oldIndex != index) updated.put(lines.getJSONObject(oldIndex))
                        while (lines.length() > 0) lines.remove(0); for (oldIndex in 0 until updated.length()) lines.put(updated.getJSONObject(oldIndex)); linesText.value = lines.toString(); requestKey.value = UUID.randomUUID().toString()
                    }
                )
            }
        }
    }
}

// Builds the rows of the inventory form's list; which rows appear depends on the form kind.
fun LazyListScope.inventoryFormItems(
    kind: String,
    data: InventoryData,
    selected: JSONArray,
    filterRecipient: MutableState<String>,
    submitting: MutableState<Boolean>,
    showUntaken: MutableState<Boolean>,
    filterSerial: MutableState<String>,
    note: MutableState<String>,
    receiveLocationFilter: MutableState<String>,
    receiveUnit: MutableState<String>,
    search: MutableState<String>,
    quantity: MutableState<String>,
    price: MutableState<String>,
    selectionTick: MutableState<Int>,
    error: MutableState<String?>,
    remark: MutableState<String>,
    needWatermark: MutableState<Boolean>,
    watermarkSource: MutableState<InventorySource?>,
    scope: CoroutineScope,
    repo: InventorySource,
    onDone: () -> Unit,
    userName: String,
) {
    // Loss starts with where to deduct from: the warehouse (empty key) or an employee. The choice
    // lands in filterRecipient, which submit sends as employee_id.
    if (kind == "loss") {
        item { LossStockRow(data, filterRecipient, submitting) }
    }
    // Only this chip row can set showUntaken, so issue and loss always pick an existing part.
    if (kind == "receive") {
        item {
            ReceiveRow(
                untakenOnly = showUntaken,
                location = filterSerial,
                submitting = submitting
            )
        }
    }
    // A new-part receipt collects name, model and unit in note, receiveLocationFilter and
    // receiveUnit. Every other case picks from data.parts through the search.
    if (showUntaken.value && kind == "receive") {
        item { PartNameRow(note, submitting) }
        item { PartModelRow(receiveLocationFilter, submitting) }
        item { ReceiveUnitRow(receiveUnit, submitting) }
    } else {
        item { SearchRow(search, submitting) }
        // The parts are filtered by a case-insensitive match on title; a blank search keeps them
        // all.
        val items = data.parts.filter { item ->
            search.value.isBlank() || item.title.contains(search.value, ignoreCase = true)
        }
        if (items.isEmpty()) item { EmptyPlaceholder() }
        // A chip writes the part id into filterSerial, the same state addLine reads as partId and
        // submit sends as part_id for a loss.
        items(items, key = ::inventoryItemKey) { item ->
            PartPickerChip(
                item = item,
                selected = filterSerial,
                submitting = submitting
            )
        }
    }
    // Every kind has a quantity. For a loss it is the submitted amount; otherwise it belongs to
    // the line being added.
    item { QuantityRow(quantity, submitting) }
    if (kind == "receive") {
        // The price is used only by receive, where addLine turns it into the line's unit cost.
        item { PriceRow(price, submitting) }
    }
    // A loss submits the single picked part, so it has no line list and no add button.
    if (kind != "loss") {
        item {
            ActionRow(quantity, showUntaken, note, filterSerial, selected, receiveLocationFilter, receiveUnit, kind, price, selectionTick, error, submitting)
        }
    }
    // This check only re-runs because InventoryForm reads selectionTick while building the list.
    if (selected.length() > 0) {
        item { ArrayRows(selected, data, selectionTick, submitting) }
    }
    // For a loss, this note is the required reason that submit checks.
    item { FooterNote(remark, submitting, kind) }
    // The error row appears only while error is non-null.
    error.value?.let { message ->
        item { ErrorRow(message) }
    }
    item {
        // The arguments map onto submit's part, quantity, note and employee inputs for a loss, and
        // onto the lines for receive and issue.
        FooterActions(kind, remark, filterSerial, quantity, filterRecipient, selected, needWatermark, watermarkSource, scope, repo, onDone, submitting, error, userName)
    }
}

/**
 * The empty key labels the warehouse; every other key is an employee id from data.employees.
 */
@Composable
private fun LossStockRow(data: InventoryData, filterRecipient: MutableState<String>, submitting: MutableState<Boolean>) {
        val params = listOf("" to "仓库") + data.employees

        val value =filterRecipient.value
    StockDropdown("扣减位置", params, value, {filterRecipient.value = it }, !submitting.value)
}

/**
 * Chooses between an existing part and a new one for a receipt; both chips are disabled while
 * submitting.
 */
@Composable
private fun ReceiveRow(untakenOnly: MutableState<Boolean>, location: MutableState<String>, submitting: MutableState<Boolean>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
FilterChip(
    selected = !untakenOnly.value,
    onClick = { untakenOnly.value = false },
    label = ComposableSingletonsInventory.`existingPartText`,
    enabled = !submitting.value)
// Switching to a new part clears the picked id, so addLine's duplicate check never runs against a
// part the custom line does not use.
FilterChip(
    selected =  untakenOnly.value,
    onClick = { untakenOnly.value = true
        location.value=""
        }, label = ComposableSingletonsInventory.`newPartText`,
    enabled = !submitting.value)

    }

}

/**
 * The name field is enabled only while not submitting, and input is cut to 160 characters.
 */
@Composable
private fun PartNameRow(note: MutableState<String>, submitting: MutableState<Boolean>) {
    val isLocked = !submitting.value
    val value = note.value
         OutlinedTextField(
            value =value,
             onValueChange = { note.value = it.take(160) },
            modifier = Modifier.fillMaxWidth(),
             enabled = isLocked,
             label = ComposableSingletonsInventory.`partNameLabel`,
             singleLine = true)
}

@Composable
private fun EmptyPlaceholder() {
    Text("暂无")
}

/**
 * One stock form, opened from the inventory screen's operation buttons: receive (购买入库), issue
 * (领用配件) or loss (损耗调整). It replaces the list until it is left or posted to
 * mobile/inventory/{type}.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryForm(
    type: String,
    canAdjust: Boolean,
    data: InventoryData,
    source: InventorySource,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    // The scope belongs to the form, so leaving the form cancels a submit that is still running.
    val scope = rememberCoroutineScope()
    // The lines gathered so far; the tick is what makes the list redraw after a change.
    val selected = remember { JSONArray() }
    val selectionTick = remember { mutableStateOf(0) }
    val submitting = remember { mutableStateOf(false) }
    val newPart = remember { mutableStateOf(false) }
    val partId = remember { mutableStateOf("") }
    // recipient starts empty, which LossStockRow shows as the warehouse.
    val recipient = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    // Quantity starts at "1", the same value addLine resets it to after each line.
    val quantity = remember { mutableStateOf("1") }
    val price = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val remark = remember { mutableStateOf("") }
    val needWatermark = remember { mutableStateOf(false) }
    val watermarkSource = remember { mutableStateOf<InventorySource?>(null) }
    // The title is the kind's label, or the raw kind when stockKinds has no entry for it.
    Scaffold(topBar = { inventoryTopBar(stockKinds[type] ?: type, onBack, submitting) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).imePadding(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reading the tick inside the list builder makes the whole item list rebuild after
            // each add or remove, so ArrayRows appears and disappears with the lines.
            selectionTick.value
            inventoryFormItems(
                type, data, selected, recipient, submitting, newPart, partId, name, model, unit, search, quantity, price,
                selectionTick, error, remark, needWatermark, watermarkSource, scope, source,
                onSaved, "",
            )
        }
    }
}

/**
 * The shared text field for the form: input capped at 160 characters, disabled while submitting,
 * and a decimal keyboard on request. The keyboard does not limit what is typed; addLine and submit
 * do the checking.
 */
@Composable
private fun stockField(value: MutableState<String>, submitting: MutableState<Boolean>, label: @Composable () -> Unit, decimal: Boolean = false) =
    OutlinedTextField(
        value.value,
        { value.value = it.take(160) },
        Modifier.fillMaxWidth(),
        enabled = !submitting.value,
        label = label,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text),
    )

@Composable
private fun PartModelRow(model: MutableState<String>, submitting: MutableState<Boolean>) =
    stockField(model, submitting, ComposableSingletonsInventory.`partModelLabel`)

@Composable
private fun ReceiveUnitRow(unit: MutableState<String>, submitting: MutableState<Boolean>) =
    stockField(unit, submitting, ComposableSingletonsInventory.`unitLabel`)

@Composable
private fun SearchRow(search: MutableState<String>, submitting: MutableState<Boolean>) =
    stockField(search, submitting, ComposableSingletonsInventory.`searchPartText`)

@Composable
private fun QuantityRow(quantity: MutableState<String>, submitting: MutableState<Boolean>) =
    stockField(quantity, submitting, ComposableSingletonsInventory.`quantityLabel`, decimal = true)

@Composable
private fun PriceRow(price: MutableState<String>, submitting: MutableState<Boolean>) =
    stockField(price, submitting, ComposableSingletonsInventory.`purchasePriceLabel`, decimal = true)

// A part to pick in the form, with what the warehouse has of it.
@Composable
private fun PartPickerChip(item: InventoryItem, selected: MutableState<String>, submitting: MutableState<Boolean>) {
    // Selection is by id in shared state, so at most one chip is selected and picking another
    // replaces it. The second line shows the warehouse quantity through stockQty.
    FilterChip(
        selected.value == item.id,
        { selected.value = item.id },
        {
            Column {
                Text(item.title)
                Text("仓库 ${stockQty(item.warehouse)} ${item.unit}", style = MaterialTheme.typography.bodySmall)
            }
        },
        Modifier.fillMaxWidth(),
        enabled = !submitting.value,
    )
}

// Adds the part being edited as one line (addLine checks it) and redraws the list.
@Composable
private fun ActionRow(
    quantity: MutableState<String>,
    newPart: MutableState<Boolean>,
    name: MutableState<String>,
    partId: MutableState<String>,
    lines: JSONArray,
    model: MutableState<String>,
    unit: MutableState<String>,
    kind: String,
    price: MutableState<String>,
    selectionTick: MutableState<Int>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // This linesText is local and only written by addLine; the redraw comes from the tick.
    val linesText = remember { mutableStateOf("") }
    OutlinedButton(
        {
            addLine(lines, kind, partId, newPart, name, model, unit, quantity, price, linesText, error)
            // The tick is bumped even when addLine rejects the input, which only causes a redraw.
            selectionTick.value++
        },
        Modifier.fillMaxWidth(),
        enabled = !submitting.value,
    ) {
        Icon(Icons.Default.Add, null)
        Text("加入本次${stockKinds[kind]}")
    }
}

// The lines gathered so far, each with its remove button.
@Composable
private fun ArrayRows(lines: JSONArray, data: InventoryData, selectionTick: MutableState<Int>, submitting: MutableState<Boolean>) {
    // A JSONArray is not observable, so reading the tick is what makes these rows recompose after
    // a change.
    selectionTick.value
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (index in 0 until lines.length()) {
            val line = lines.getJSONObject(index)
            // New parts have no part_id and show the name, model and unit typed for them.
            val title = data.parts.find { it.id == line.optString("part_id") }?.let { "${it.title} ${it.unit}" }
                ?: listOf(line.optString("name"), line.optString("model")).filter { it.isNotBlank() }.joinToString(" · ") + " " + line.optString("unit")
            // A custom line with name "Pump", model "X1" and unit "pc" reads "Pump · X1 pc"; with
            // a blank model it reads "Pump pc".
            Row(verticalAlignment = Alignment.CenterVertically) {
                // addLine always writes quantity, so getString finds it; e.g. a stored "2.50"
                // shows as "× 2.5".
                Text("$title × ${stockQty(line.getString("quantity"))}", Modifier.weight(1f))
                // Remove deletes by index in place and bumps the tick, so these rows and the
                // list's non-empty check are rebuilt.
                TextButton(
                    { lines.remove(index); selectionTick.value++ },
                    enabled = !submitting.value,
                    content = ComposableSingletonsInventory.`removeButtonText`,
                )
            }
        }
    }
}

/**
 * The note is capped at 500 characters; for a loss it is labelled as the reason.
 */
@Composable
private fun FooterNote(remark: MutableState<String>, submitting: MutableState<Boolean>, kind: String) =
    OutlinedTextField(
        remark.value,
        { remark.value = it.take(500) },
        Modifier.fillMaxWidth(),
        enabled = !submitting.value,
        label = { Text(if (kind == "loss") "损耗原因" else "备注（可选）") },
        minLines = 2,
    )

@Composable
private fun ErrorRow(message: String) = Text(message, color = MaterialTheme.colorScheme.error)

// The submit button: submit checks the form, posts it and reports back through onDone.
@Composable
private fun FooterActions(
    kind: String,
    remark: MutableState<String>,
    partId: MutableState<String>,
    quantity: MutableState<String>,
    recipient: MutableState<String>,
    lines: JSONArray,
    @Suppress("UNUSED_PARAMETER") needWatermark: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") watermarkSource: MutableState<InventorySource?>,
    scope: CoroutineScope,
    repo: InventorySource,
    onDone: () -> Unit,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    @Suppress("UNUSED_PARAMETER") userName: String,
) {
    // lastPayload and requestKey live with this button, so repeated presses share one key while
    // the payload stays the same.
    val lastPayload = remember { mutableStateOf("") }
    val requestKey = remember { mutableStateOf("") }
    Button(
        { submit(kind, lines, scope, partId, quantity, remark, recipient, error, lastPayload, requestKey, submitting, repo, onDone) },
        Modifier.fillMaxWidth().testTag("inventory-submit"),
        enabled = !submitting.value,
    ) {
        // The label comes from stockKinds and switches to the progress text while submitting.
        Text(if (submitting.value) "正在提交…" else "确认${stockKinds[kind]}")
    }
}

// Trailing items of the inventory form: the current list of parts with their
// remove buttons, the notes field, the error line and the submit button.
// Uses stockQty(value: String): String, declared elsewhere in this file.
private fun LazyListScope.inventoryFormTail(
    mode: String,
    label: String,
    data: InventoryData,
    usedItems: JSONArray,
    usedItemsJson: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>,
    error: String?,
    onSubmit: () -> Unit,
) {
    // A header with the line count, then one row per line with a delete button, all inside a
    // single list item.
    item {
        Text("本次清单 · ${usedItems.length()}项", style = MaterialTheme.typography.titleMedium)
        for (index in 0 until usedItems.length()) {
            val row = usedItems.getJSONObject(index)
            // Lines for existing parts show the part's title; all others show the name stored in
            // the line.
            val part = data.parts.firstOrNull { it.id == row.optString("part_id") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val title = part?.title ?: row.optString("name")
                Text("$title × ${stockQty(row.getString("quantity"))}", modifier = Modifier.weight(1f))
                // Removing rewrites the stored JSON so the list recomposes
                TextButton(
                    onClick = {
                        usedItems.remove(index)
                        usedItemsJson.value = usedItems.toString()
                    },
                    enabled = !busy.value
                ) { Text("删除") }
            }
        }
    }
    item {
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text(if (mode == "loss") "损耗原因" else "备注（可选）") },
            minLines = 2
        )
    }
    // The error row is added only while error is non-null.
    error?.let { message ->
        item { Text(message, color = MaterialTheme.colorScheme.error) }
    }
    item {
        // Submitting is left entirely to onSubmit; the button is only disabled while busy.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth().testTag("inventory-submit"),
            enabled = !busy.value
        ) {
            Text(if (busy.value) "正在提交…" else "确认$label")
        }
    }
}

// Rows of the inventory screen: a part, one employee's holding, one movement.
@Composable
private fun InventoryItemRow(item: InventoryItem, isAdmin: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        Text(item.title, fontWeight = FontWeight.Bold)
        // Managers see the warehouse and held quantities, others only what they hold. Both go
        // through stockQty, e.g. "3.000" shows as "3".
        Text(
            if (isAdmin) "仓库 ${stockQty(item.warehouse)} · 员工持有 ${stockQty(item.held)} ${item.unit}" else "持有 ${stockQty(item.held)} ${item.unit}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun InventoryHolderRow(h: InventoryHolder) {
    Column(Modifier.fillMaxWidth()) {
        // The model suffix is left out when it is blank.
        Text(h.part + if (h.model.isBlank()) "" else " · ${h.model}", fontWeight = FontWeight.Bold)
        Text("${h.employee} 持有 ${stockQty(h.quantity)} ${h.unit}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun InventoryLogRow(l: InventoryLog) {
    Column(Modifier.fillMaxWidth()) {
        Text("${stockKinds[l.kind] ?: l.kind} · ${l.part}${if (l.model.isBlank()) "" else " · ${l.model}"} ${stockQty(l.quantity)} ${l.unit}", fontWeight = FontWeight.Bold)
        // at is read as epoch milliseconds. Locale.CHINA fixes the format symbols, while the
        // device's default time zone decides the time shown.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(l.at))
        Text(
            listOf(l.employee, "经办 ${l.actor}", time, l.project, l.elevator, l.sheet, l.note).filter { it.isNotBlank() }.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// The plain form kit inventoryContent is written against.
private class OaColors(val textMuted: Color)

/**
 * A new OaColors is built on every read, taking textMuted from the theme's onSurfaceVariant.
 */
private val MaterialTheme.oaColors: OaColors @Composable get() = OaColors(colorScheme.onSurfaceVariant)

private fun InventoryItem.display() = title

/**
 * These two properties let the employee pairs be read through id and name, as the pickers do.
 */
private val Pair<String, String>.id get() = first

private val Pair<String, String>.name get() = second

@Composable
private fun Title(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(subtitle, color = MaterialTheme.oaColors.textMuted)
    }
}

@Composable
private fun Section(title: String, subtitle: String) = Title(title, subtitle)

/**
 * A full-width card whose content is laid out in a padded column.
 */
@Composable
private fun OaCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), content = content) }
}

// The picker gets the field's label; the callers' pickers carry no setter of their own.
@Composable
private fun SelectField(label: String, value: String?, picker: @Composable (String, (String) -> Unit) -> Unit) =
    picker(value ?: label) {}

/**
 * options is called on every composition. selected is always empty, so the button shows the label
 * followed by the text of an option keyed "" or the placeholder.
 */
@Composable
private fun ListPickerButton(label: String, options: () -> List<Pair<String, String>>, onSelected: (String) -> Unit) =
    StockDropdown(label, options(), "", onSelected)

@Composable
private fun OaTextField(value: String, onChange: (String) -> Unit, label: String, keyboardType: KeyboardType = KeyboardType.Text) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboardType))

/**
 * The label takes the remaining width, so the switch sits at the end of the row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
private fun EmptyState(text: String) = Text(text, color = MaterialTheme.oaColors.textMuted)

@Composable
private fun OutlineButton(text: String, onClick: () -> Unit, fill: Boolean = false) =
    OutlinedButton(onClick, if (fill) Modifier.fillMaxWidth() else Modifier) { Text(text) }

/**
 * A null text shows as an empty line in the error colour.
 */
@Composable
private fun ErrorText(text: String?) = Text(text.orEmpty(), color = MaterialTheme.colorScheme.error)

/**
 * enabled and loading are separate: loading only changes the label, and the caller disables the
 * button itself.
 */
@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean, loading: Boolean) =
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(if (loading) "正在提交…" else text) }

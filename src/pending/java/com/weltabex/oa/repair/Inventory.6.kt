package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Adds one line to the shared receive list. Only existing parts are checked for duplicates,
 * because custom lines carry no part_id. The unit field is not cleared, so the next custom line
 * keeps it.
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
    // Checks run in order and the first failure sets the error and returns, so nothing is added.
    if (!validStockQty(quantity.value)) { error.value = "数量必须大于零，最多三位小数"; return }
    if (customMode.value && customName.value.isBlank()) { error.value = "请填写配件名称"; return }
    if (!customMode.value && partId.value.isBlank()) { error.value = "请选择配件"; return }
    for (index in 0 until lines.length()) {
        // Changing an existing part's quantity means removing its line and adding it again. An
        // edit here would leave two lines for one part.
        if (lines.getJSONObject(index).optString("part_id") == partId.value && partId.value.isNotBlank()) {
            error.value = "同一配件请先移除原用量，再修改数量"
            return
        }
    }
    // The quantity is stored as the entered text once validStockQty accepts it, not as a parsed
    // number.
    val line = JSONObject().put("quantity", quantity.value)
    if (customMode.value) {
        line.put("name", customName.value.trim())
            .put("model", customModel.value.trim())
            .put("unit", customUnit.value.trim().ifBlank { "个" })
    } else {
        line.put("part_id", partId.value)
    }
    // The unit cost is optional and only kept in receive mode.
    if (mode == "receive" && costText.value.isNotBlank()) line.put("unit_cost", costText.value)
    lines.put(line)
    // lines is a plain JSONArray that Compose does not observe. Writing linesText after each
    // change is what makes the list redraw.
    linesText.value = lines.toString()
    partId.value = ""
    customName.value = ""
    customModel.value = ""
    // Resets the form for the next line, with quantity back to "1".
    quantity.value = "1"
    costText.value = ""
    error.value = null
}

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
    // A loss sends one part with a required reason. Any other mode sends the accumulated lines.
    val payload = JSONObject().put("kind", mode).put("note", note.value.trim())
    if (mode == "loss") {
        if (partId.value.isBlank() || !validStockQty(quantity.value) || note.value.isBlank()) {
            error.value = "请选择配件、填写数量和损耗原因"; return
        }
        payload.put("part_id", partId.value).put("quantity", quantity.value)
        if (employeeId.value.isNotBlank()) payload.put("employee_id", employeeId.value)
    } else {
        if (lines.length() == 0) { error.value = "请先添加配件"; return }
        payload.put("lines", lines)
    }
    // A new request key is issued only when the payload changes, so a retry of the same payload reuses it.
    val rawPayload = payload.toString()
    if (lastPayload.value != rawPayload) {
        lastPayload.value = rawPayload
        requestKey.value = UUID.randomUUID().toString()
    }
    // The key is added after rawPayload is taken, so it never affects the comparison above.
    payload.put("request_key", requestKey.value)
    // While this is true, the submit button and the back button are disabled.
    submitting.value = true
    error.value = null
    scope.launch {
        try {
            // Every mode other than "loss" is sent as "receive".
            repository.submit(if (mode == "loss") "loss" else "receive", payload)
            onSaved()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "提交失败，请重试"
        } finally {
            // The finally block runs on success, failure and cancellation, so the buttons are
            // always enabled again.
            submitting.value = false
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun inventoryTopBar(title: String, onBack: () -> Unit, submitting: MutableState<Boolean>) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { IconButton(onBack, enabled = !submitting.value) { Text("←") } },
    )
}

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
        item { Title(title, if (mode == "loss") "填写配件、数量和原因，保存后扣减库存" else "搜索现有配件，或临时录入新配件") }
        item {
            OaCard {
                if (mode == "loss") {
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
                    // Switching modes clears the selection and the custom fields, so a new line
                    // never holds both a part_id and a custom name.
                    SwitchRow("配件不在列表中，临时新增", customMode.value) { customMode.value = it; partId.value = ""; customName.value = ""; customModel.value = "" }
                    if (customMode.value) {
                        OaTextField(customName.value, { customName.value = it }, "新配件名称")
                        Spacer(Modifier.height(10.dp)); OaTextField(customModel.value, { customModel.value = it }, "型号")
                        Spacer(Modifier.height(10.dp)); OaTextField(customUnit.value, { customUnit.value = it }, "单位")
                    } else {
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
                    OutlineButton(
                        "加入本次入库",
                        { addLine(lines, mode, partId, customMode, customName, customModel, customUnit, quantity, costText, linesText, error) }
                        , fill = true
                    )
                }
                if (error.value != null) { Spacer(Modifier.height(10.dp)); ErrorText(error.value) }
                Spacer(Modifier.height(14.dp))
                PrimaryButton(if (mode == "loss") "确认出库" else "确认入库", { submit(mode, lines, scope, partId, quantity, note, employeeId, error, lastPayload, requestKey, submitting, repository, onSaved) }, !submitting.value, submitting.value)
            }
        }
        if (mode == "receive") item { Section("本次入库明细", "可逐条移除，避免一次性录错数量") }
        items(lines.length()) { index ->
            val line = lines.getJSONObject(index)
            // Custom lines have no part_id, so they are shown by their model, name and unit.
            val found = data.parts.find { it.id == line.optString("part_id") }?.display() ?: "${line.optString("model")} ${line.optString("name")} · ${line.optString("unit")}"
            OaCard {
                Text(found, fontWeight = FontWeight.Bold)
                Text("数量 ${line.optString("quantity")}", color = MaterialTheme.oaColors.textMuted)
                OutlineButton(
                    "移除", {
                        val updated = JSONArray()
                        for (oldIndex in 0 until lines.length()) if (oldIndex != index) updated.put(lines.getJSONObject(oldIndex))
                        // The list is cleared and refilled in place because addLine and submit
                        // hold this same JSONArray. A new key is issued on purpose. Removing a
                        // line and adding it back gives the same payload text, which would
                        // otherwise reuse the old key.
                        while (lines.length() > 0) lines.remove(0); for (oldIndex in 0 until updated.length()) lines.put(updated.getJSONObject(oldIndex)); linesText.value = lines.toString(); requestKey.value = UUID.randomUUID().toString()
                    }
                )
            }
        }
    }
}

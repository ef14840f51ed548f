/*
 * Shows live repair orders from a RepairApi: one screen switches between the order list, one
 * order's detail, a create form and an action form, and an image composable fetches evidence
 * photos. LiveRepairScreen builds the api and publishes it through LocalRepairApi, so
 * RemoteEvidenceImage anywhere inside can fetch photos without the api being passed down. A reload
 * counter and the selected id drive a single effect that loads either the list or one detail.
 * Submissions go to helper functions along with the shared state holders and an idempotency key,
 * and LiveActionForm collects the fields for manager and handled actions.
 */
package com.weltabex.oa.repair

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Defaults to null, so RemoteEvidenceImage used outside LiveRepairScreen's provider has no api to
 * call.
 */
val LocalRepairApi = staticCompositionLocalOf<RepairApi?> { null }

@Composable
fun RemoteEvidenceImage(id: String, modifier: Modifier) {
    val api = LocalRepairApi.current
    // Keyed on id and api so a new photo or api starts blank; retry is not a key, so a retry keeps
    // these holders and only reruns the effect.
    val bitmap = remember(id, api) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(id, api) { mutableStateOf(false) }
    // Bumping this counter is the only way to rerun the load for the same id and api.
    val retry = remember { mutableIntStateOf(0) }
    LaunchedEffect(id, api, retry.intValue) {
        // Clearing the flag first swaps the retry button back to the loading text while the new
        // attempt runs.
        failed.value = false
        try {
            // With no api provided this stores null and leaves failed false, so the loading text
            // stays on screen.
            bitmap.value = api?.photo(id)
        } catch (error: CancellationException) {
            // Rethrown so that leaving composition or a key change cancels the load instead of
            // marking it as failed.
            throw error
        } catch (_: Exception) {
            failed.value = true
        }
    }
    if (bitmap.value != null) {
        Image(bitmap = bitmap.value!!.asImageBitmap(), contentDescription = "工单照片", modifier = modifier, contentScale = ContentScale.Fit)
    } else {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            if (failed.value) TextButton(onClick = { retry.intValue++ }) { Text("图片加载失败，重试") } else Text("图片加载中")
        }
    }
}

@Composable
fun LiveRepairScreen(modifier: Modifier, session: AuthSession, data: BootstrapData, onPunch: (RepairOrder) -> Unit, allowCreate: Boolean = true) {
    // Rebuilt only when the token or bootstrap data change; otherwise the same instance serves
    // every recomposition and is what the provider below hands to nested images.
    val api = remember(session.token, data) { RepairApi(session, data) }
    val orders = remember { mutableStateOf(emptyList<RepairOrder>()) }
    val detail = remember { mutableStateOf<RepairOrder?>(null) }
    // The selection and create flag are saveable and survive recreation; the list, detail and
    // flags kept with plain remember do not, and the effect reloads them.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val creating = rememberSaveable { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val action = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Passed to each submit helper; changed() replaces it with a fresh key.
    val idem = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Reruns on every refresh tap and every selection change: a null selection loads the list,
    // otherwise only that id's detail, so going back to the list refetches it.
    LaunchedEffect(reload.intValue, selectedId.value) {
        loading.value = true; error.value = null
        try { if (selectedId.value == null) orders.value = api.list() else detail.value = api.detail(selectedId.value!!) }
        catch (error: CancellationException) { throw error }
        catch (e: Exception) { error.value = e.message ?: "工单读取失败，请重试" }
        finally { loading.value = false }
    }
    // Shows the updated order, replaces it in the list and starts a new idempotency key.
    fun changed(order: RepairOrder) {
        detail.value = order
        orders.value = orders.value.filter { it.id != order.id } + order
        idem.value = UUID.randomUUID().toString()
    }
    Box(modifier = modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalRepairApi provides api) {
            // Branches are checked in order: create form, then the action form (only with a loaded
            // detail), then the detail, then the list view. The detail shows only once the loaded
            // order's id matches the selection with no load running and no error, so a stale order
            // never appears after a new selection. Its manage and handled entries exist only when
            // canManage or canAct is set, and they set action to "manage" or "handled".
            if (creating.value) NewRepair({ creating.value = false }, { body -> submitRepairCreate(api, body, detail, orders, idem, selectedId, creating) }, data.projects, data.employees, session.user.displayName, true)
            else if (action.value != null && detail.value != null) LiveActionForm(detail.value!!, action.value!!, data, { action.value = null }, { body -> submitRepairAction(api, detail, orders, idem, action, body) })
            else if (selectedId.value != null && detail.value?.id == selectedId.value && !loading.value && error.value == null) RepairDetail(detail.value!!, emptyList(), null, null, { selectedId.value = null; detail.value = null }, { body -> updateRepairOrder(api, body, detail, idem, orders) }, { onPunch(detail.value!!) }, detail.value!!.status == "processing" && detail.value!!.assigneeId == session.user.employeeId, false, detail.value!!.canAct, session.user.displayName, if (detail.value!!.canManage) ({ action.value = "manage" }) else null, if (detail.value!!.canAct) ({ action.value = "handled" }) else null)
            else {
                // A selection that is still loading or failed lands here; back clears it instead
                // of leaving the screen, which reruns the effect and loads the list.
                BackHandler(enabled = selectedId.value != null) { selectedId.value = null }
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // Disabled while a load runs; the same counter drives the retry button
                        // below.
                        TextButton(onClick = { reload.intValue++ }, enabled = !loading.value) { Text("刷新") }
                    }
                    // Picking an order also clears detail, so the detail branch waits for the
                    // fresh fetch; creating is offered only with allowCreate and a WORKER, MANAGER
                    // or OWNER role.
                    if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else if (error.value != null) Column(Modifier.padding(20.dp)) { Text(error.value!!, color = MaterialTheme.colorScheme.error); TextButton(onClick = { reload.intValue++ }) { Text("重试") } }
                    else RepairList(Modifier.weight(1f), orders.value, emptyList(), { selectedId.value = it; detail.value = null }, { creating.value = true }, allowCreate && session.user.role in listOf(AppRole.WORKER, AppRole.MANAGER, AppRole.OWNER), session.user.displayName)
                }
            }
        }
    }
}

@Composable
private fun LiveActionForm(order: RepairOrder, kind: String, data: BootstrapData, onBack: () -> Unit, onSubmit: suspend (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    // Mode starts from kind: "handled" for the handled form, otherwise "dispatch", which the
    // manage chips can switch to resolve or reopen.
    val mode = rememberSaveable { mutableStateOf(if (kind == "handled") "handled" else "dispatch") }
    // Starts at the order's current assignee, so a dispatch can be submitted without picking
    // anyone when one is already set.
    val assigneeId = rememberSaveable { mutableStateOf(order.assigneeId) }
    val processing = rememberSaveable { mutableStateOf("") }
    val workContent = rememberSaveable { mutableStateOf("") }
    val autoResult = rememberSaveable { mutableStateOf("") }
    // Created once and saved across recreation, so every submit from this form passes the same
    // draft id to submitLiveAction.
    val draftId = rememberSaveable { UUID.randomUUID().toString() }
    // busy and error are not saveable, so after recreation the form is enabled again with no error
    // shown.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Ignored while submitting so the form cannot be left mid-request.
    BackHandler { if (!busy.value) onBack() }
    // Both the title and the back button follow kind; imePadding keeps the fields above the
    // keyboard.
    Scaffold(topBar = { TopAppBar(title = { Text(if (kind == "handled") "提交处理结果" else "经理处理与派工") }, navigationIcon = { TextButton(onClick = onBack, enabled = !busy.value) { Text("返回") } }) }) { padding -> LazyColumn(Modifier.fillMaxSize().padding(padding).imePadding(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("${order.project.name} · ${order.elevator}"); Text(order.number) }
        if (kind == "manage") {
            // Resolve is offered only while the order's status is "review"; the other two chips
            // always show in the manage form.
            item { listOf("dispatch" to "安排负责人", "resolve" to "确认解决", "reopen" to "要求继续处理").forEach { (id, label) -> if (id != "resolve" || order.status == "review") FilterChip(selected = mode.value == id, onClick = { mode.value = id }, label = { Text(label) }, enabled = !busy.value) } }
            // Only employees whose role is "worker" can be chosen as assignee.
            if (mode.value == "dispatch") item { data.employees.filter { it.role == "worker" }.forEach { employee -> FilterChip(selected = assigneeId.value == employee.id, onClick = { assigneeId.value = employee.id }, label = { Text("${employee.name} · ${employee.number}") }, enabled = !busy.value) } }
        }
        // One field serves both kinds; only its label changes.
        item { OutlinedTextField(value = processing.value, onValueChange = { processing.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text(if (kind == "handled") "本次工作内容" else "处理意见 / 安排内容") }, minLines = 3) }
        if (kind == "handled") {
            item { OutlinedTextField(value = workContent.value, onValueChange = { workContent.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("详细工作内容 / 处理结果") }) }
            item { OutlinedTextField(value = autoResult.value, onValueChange = { autoResult.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("电梯自动结果 / 故障代码") }, minLines = 3); Text("提交后由工程经理核实，确认是否解决。") }
        }
        // Any submit error appears as its own item just above the button.
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Enabled only with non-blank processing text, a non-blank autoResult for handled, and a
        // chosen assignee for dispatch. workContent is optional.
        // The server's action contract (id, action, content, reason, result, assignee_id, version):
        // the fault code goes as the reason and the detailed work as the result.
        item { Button(onClick = { scope.launch {
            // Runs in the form's coroutine scope, so it is cancelled if the form leaves
            // composition; the state holders themselves are passed, not their current values.
            submitLiveAction(onSubmit, draftId, order, busy, error, mode, processing, autoResult, workContent, assigneeId)
        } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && processing.value.isNotBlank() && (kind != "handled" || autoResult.value.isNotBlank()) && (mode.value != "dispatch" || assigneeId.value.isNotBlank())) { Text(if (busy.value) "正在提交…" else "确认提交") } }
    } }
}

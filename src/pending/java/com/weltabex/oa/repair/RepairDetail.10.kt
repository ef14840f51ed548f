package com.weltabex.oa.repair

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkerForm(
    kind: String,
    order: RepairOrder,
    batchId: String,
    onBack: () -> Unit,
    actor: String,
    onSave: suspend (RepairOrder) -> String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same six state holders back both forms under different labels. In the non-"part" form,
    // qty holds the data reference and s5 the confirmed problem, so a field's meaning depends on
    // kind.
    val s1 = rememberSaveable { mutableStateOf("") }
    val s2 = rememberSaveable { mutableStateOf("") }
    // Starts at "1" as a quantity default. The non-"part" form binds qty to the data-reference
    // field, so that field opens prefilled with "1".
    val qty = rememberSaveable { mutableStateOf("1") }
    val s4 = rememberSaveable { mutableStateOf("") }
    val s5 = rememberSaveable { mutableStateOf("") }
    val s6 = rememberSaveable { mutableStateOf("") }
    // Unlike the text fields, attachments, progress and picking use plain remember. They reset
    // when the screen is recreated, so uploaded pictures must be picked again.
    val attachments = remember { mutableStateOf<List<RepairAttachment>>(emptyList()) }
    val progress = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }
    // 相册多选（最多 5 张），选完后在协程里压缩并上传
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(5),
    ) { uris ->
        scope.launch {
            // The list is empty when the picker is dismissed. Returning first leaves picking and
            // progress untouched.
            if (uris.isEmpty()) return@launch
            // While true, this disables the attach button, the submit button and this screen's
            // back handler until uploads finish.
            picking.value = true
            progress.value = "正在压缩并上传 ${uris.size} 张…"
            val (urls, failed) = uploadPickedImages(
                context, uris, kind, actor,
            )
            // Only successful uploads are appended. Earlier attachments are kept, so a retry adds
            // to them.
            if (urls.isNotEmpty()) attachments.value = attachments.value + urls
            // For example, 3 picked with 2 uploaded gives "已上传 2 张，1 张失败，可重传". With no failures
            // the message is cleared.
            progress.value = when {
                failed > 0 && urls.isNotEmpty() -> "已上传 ${urls.size} 张，$failed 张失败，可重传"
                failed > 0 -> "$failed 张上传失败，可重新选择重试"
                else -> null
            }
            picking.value = false
        }
    }
    // During an upload this handler is off, so system back passes to whatever handler sits below
    // it. The top-bar arrow still calls onBack.
    BackHandler(enabled = !picking.value, onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (kind == "part") "提交配件需求" else "补充处理资料") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            )
        },
    ) { pad ->
        val ctx = LocalContext.current
        Column(
            modifier =
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "订单：${order.godnm}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            if (kind == "part") {
                OutlinedTextField(s1.value, { s1.value = it }, label = { Text("原因类别（如：漏配件/坏件/其他）") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(s2.value, { s2.value = it }, label = { Text("缺失/坏件内容（品名+数量+原因）") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(qty.value, { qty.value = it }, label = { Text("数量") }, modifier = Modifier.width(110.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    OutlinedTextField(s4.value, { s4.value = it }, label = { Text("物料单号（选填）") }, modifier = Modifier.weight(1f))
                }
                OutlinedTextField(s5.value, { s5.value = it }, label = { Text("需求说明（给仓库/配件员）") }, modifier = Modifier.fillMaxWidth())
            } else {
                // 六字段：问题归类 / 已确认问题 / 处理过程 / 结果 / 资料参考 / 备注
                OutlinedTextField(s1.value, { s1.value = it }, label = { Text("问题归类（如：外观问题） *") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(s5.value, { s5.value = it }, label = { Text("已确认的问题 *") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                OutlinedTextField(s2.value, { s2.value = it }, label = { Text("处理过程 *") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                OutlinedTextField(s4.value, { s4.value = it }, label = { Text("结果 / 依据 *") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                OutlinedTextField(qty.value, { qty.value = it }, label = { Text("资料参考（选填）") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(s6.value, { s6.value = it }, label = { Text("备注（选填）") }, modifier = Modifier.fillMaxWidth())
            }
            // The button turns off at 5 attachments. A single pick can still add up to 5 more.
            WorkerAttachButton(
                switches = repairAttachSwitches(order),
                attachments = attachments.value,
                enabled = !picking.value && (attachments.value.size < 5),
                markSeen = null,
                requiredUrl = requiredWorkerImage(kind, inWarranty = RepairHelpSections.inWarrantyScope() == "inwarranty"),
                onPick = {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                onRead = null,
            )
            progress.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Button(
                enabled = workerSubmitEnabled(kind, s1.value, s2.value, qty.value, s5.value, s5.value, s5.value, qty.value) && !picking.value,
                onClick = {
                    val now = nowStamp()
                    val before =
                        order.copy(
                            records = RepairRecords(sendPartsList = order.records.sendPartsList, partsName = order.records.partsName, partsReply = order.records.partsReply),
                            repairproblem = if (kind == RepairSections.SELF_REPAIR) {
                                // Only the self-repair kind replaces the problem type, using the
                                // batch id.
                                ProblemKindNames.of(batchId)
                            } else {
                                order.repairproblem
                            },
                        )
                    val after =
                        if (kind == "part") {
                            // Parts requests are built from the unmodified order, not from before.
                            buildPartsRequestOrder(
                                order,
                                PartsRequest(s1.value.trim(), s2.value.trim(), s4.value.trim(), qty.value.trim(), s5.value.trim(), attachments.value.map { it.url }),
                                actor,
                                now,
                            )
                        } else {
                            // The status moves to PENDING_ENG, and sendStatus and hasCheck go back
                            // to 0. The order then waits for the supervisor check named in the
                            // success toast.
                            before.copy(
                                status = RepairStatus.PENDING_ENG,
                                records =
                                    order.records.copy(
                                        sendStatus = 0,
                                        batchMark = batchId,
                                        errorKind = s1.value.trim(),
                                        errorWhy = s5.value.trim(),
                                        handleProcess = s2.value.trim(),
                                        handleResult = s4.value.trim(),
                                        dataRef = qty.value.trim(),
                                        remark = s6.value.trim(),
                                        proofImages = (order.records.proofImages + attachments.value.map { it.url }).distinct().take(5),
                                        handleTime = before.records.handleTime.ifBlank { now },
                                    ),
                                repairproblem = ProblemKindNames.of(batchId),
                                hasCheck = 0,
                                flowLog =
                                FlowLog(operateLog = appendOpLog(before.flowLog.operateLog, actionStamp(actor, now), now)),
                            )
                        }
                    scope.launch {
                        // onSave returns an empty string on success and an error message
                        // otherwise.
                        val err = onSave(after)
                        if (err.isEmpty()) {
                            Toast.makeText(ctx, if (kind == "part") "已提交，待添加配件" else "已保存，待主管点验", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(if (kind == "part") "提交配件需求" else "保存并提交点验", fontWeight = FontWeight.Bold) }
        }
    }
}

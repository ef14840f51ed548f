/*
 * Renders a worker's repair report form for one order and hands what is entered, plus picked
 * attachments, to the caller. All input lives in remembered Compose state inside WorkerForm. The
 * requirement argument decides whether the material fields or the name and phone fields are shown,
 * while the start time field appears in both. Picked documents go out through onAddAttachments at
 * once and are also kept in a local list, which the submit button passes to onSave together with a
 * WorkerFields built from every field. Submission runs in a coroutine from the composition's scope
 * and disables both buttons until onSave returns or throws.
 */
package com.weltabex.oa.repair

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// What the report form below collects; another model's fields, not this app's order.
private data class WorkerFields(
    val outsideMaterialType: String,
    val materialName: String,
    val materialQuantity: String,
    val realName: String,
    val phone: String,
    val serviceStartTime: String,
    val isOutsourcedDraft: Boolean,
)

// Worker form: a lazy list with the order header, the requirement-specific fields,
// report attachments, an optional error and the submit button.
@Composable
private fun WorkerForm(
    order: RepairOrder,
    requirement: String,
    onAddAttachments: (List<Uri>) -> Unit,
    onSave: (WorkerFields, List<RepairAttachment>) -> Unit
) {
    /**
     * The remembered state is not keyed on requirement, so values typed in one branch survive if
     * requirement changes while the form stays composed.
     */
    var outsideMaterialType by remember { mutableStateOf("") }
    var materialName by remember { mutableStateOf("") }
    var materialQuantity by remember { mutableStateOf("") }
    var serviceStartTime by remember { mutableStateOf("") }
    var realName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var attachments by remember { mutableStateOf<List<RepairAttachment>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Picked URIs go to onAddAttachments and are listed here. Cancelling the picker delivers an
    // empty list.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        onAddAttachments(uris)
        // Each URI becomes an entry with a fixed category, the current time and an empty actor;
        // the title falls back to an empty string when the URI has no last path segment.
        attachments = attachments + uris.map { RepairAttachment(title = it.lastPathSegment.orEmpty(), path = it.toString(), category = "报告附件", time = System.currentTimeMillis(), actor = "") }
    }
    /**
     * This scope is cancelled when WorkerForm leaves the composition, which also cancels a
     * submission in flight.
     */
    val scope = rememberCoroutineScope()
    /**
     * The Scaffold padding and imePadding keep the last items, including the submit button,
     * reachable above system bars and the keyboard.
     */
    Scaffold { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The header identifies the order by project name, elevator and number; it comes from
            // the order argument, not from form state.
            item {
                Text("${order.project.name} · ${order.elevator}", fontWeight = FontWeight.Bold)
                Text(order.number, style = MaterialTheme.typography.bodySmall)
            }
            // Only the exact value "part" selects the material fields; any other string, including
            // an empty one, shows the start time, name and phone fields.
            if (requirement == "part") {
                item {
                    OutlinedTextField(
                        outsideMaterialType,
                        { outsideMaterialType = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("物资类型") }
                    )
                }
                item {
                    OutlinedTextField(
                        materialName,
                        { materialName = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("物资名称") }
                    )
                }
                // For example, pasting "1,234,567" leaves "12345".
                item {
                    // Quantity keeps digits only, at most five of them.
                    OutlinedTextField(
                        materialQuantity,
                        { materialQuantity = it.filter(Char::isDigit).take(5) },
                        Modifier.fillMaxWidth(),
                        label = { Text("物资数量") }
                    )
                }
                // This field and the one in the other branch bind the same serviceStartTime state;
                // here it allows at least three lines.
                item {
                    OutlinedTextField(
                        serviceStartTime,
                        { serviceStartTime = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("服务开始时间") },
                        minLines = 3
                    )
                    Text("采购内容、分类、成本与售价由工程经理确认。", style = MaterialTheme.typography.bodySmall)
                }
            } else {
                item {
                    OutlinedTextField(serviceStartTime, { serviceStartTime = it }, Modifier.fillMaxWidth(), label = { Text("服务开始时间") })
                }
                item {
                    OutlinedTextField(realName, { realName = it }, Modifier.fillMaxWidth(), label = { Text("真实姓名") })
                }
                item {
                    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("手机号") })
                }
            }
            item {
                Button(
                    onClick = { fileLauncher.launch(arrayOf("image/*", "application/pdf")) },
                    enabled = !saving,
                    colors = ButtonDefaults.outlinedButtonColors()
                ) {
                    // With two attachments listed, the count two is shown in the label.
                    Text(if (attachments.isEmpty()) "添加报告附件" else "添加报告附件（${attachments.size}）")
                }
            }
            items(
                attachments,
                key = { it.toString() }
            ) { attachment ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(attachment.title, Modifier.weight(1f))
                    // Kotlin's list minus drops only the first element equal to this one; the
                    // removal is local and is not reported through onAddAttachments.
                    TextButton({ attachments = attachments - attachment }) {
                        Text("移除")
                    }
                }
            }
            // The error item exists only while error is non-null, so a thrown exception with a
            // null message shows nothing.
            error?.let { message ->
                item {
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
            }
            item {
                // Clearing error first hides a previous failure, and setting saving disables both
                // buttons so a second submit or pick cannot start meanwhile.
                Button(onClick = {
                    error = null
                    saving = true
                    scope.launch {
                        try {
                            // Every text field is passed whichever branch was shown, so hidden
                            // fields arrive as whatever they last held, normally empty;
                            // isOutsourcedDraft is true only for "part".
                            onSave(WorkerFields(outsideMaterialType, materialName, materialQuantity, realName, phone, serviceStartTime, isOutsourcedDraft = requirement == "part"), attachments)
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            // Resetting in finally re-enables the buttons whether onSave returns
                            // or throws.
                            saving = false
                        }
                    }
                }, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                    Text("提交报告并变更为待审核", fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

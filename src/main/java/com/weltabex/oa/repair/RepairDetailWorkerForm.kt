/*
 * Renders a full-screen Compose form through which a worker either requests a part (code "part")
 * or adds supplementary handling notes to a repair order. Text fields and up to five photos are
 * kept in local state. Photos come from the system multi-picker and go through copyPickedPhotos in
 * a coroutine. While that runs, a picking flag turns off this form's back handling, adding photos
 * and submitting. On submit, requestPart or supplement builds an updated RepairOrder from the
 * inputs and hands it to the suspend onUpdate callback, and any returned message is shown as a
 * toast.
 */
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
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.OutlinedButton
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

/**
 * actor is passed to both the upload helper and the order-building helpers, with null replaced by
 * an empty string; postponeVisitId goes only to the order-building helpers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WorkerForm(
    code: String,
    order: RepairOrder,
    postponeVisitId: String?,
    onClose: () -> Unit,
    actor: String?,
    onUpdate: suspend (RepairOrder) -> String?,
) {
    // Only the exact value "part" picks the part-request fields, title and submit text; any other
    // code gives the supplement form.
    val kind = code
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same state holders back both forms under different labels: requestPart's name, model,
    // quantity and purpose, or supplement's content, reason and result.
    val nameOrContent = rememberSaveable { mutableStateOf("") }
    val modelOrReason = rememberSaveable { mutableStateOf("") }
    // Starts at "1" as a quantity default.
    val qty = rememberSaveable { mutableStateOf("1") }
    val result = rememberSaveable { mutableStateOf("") }
    val purpose = rememberSaveable { mutableStateOf("") }
    // Attachments, progress text and the picking flag use plain remember, so unlike the text
    // fields they are not restored after the activity is recreated.
    val attachments = remember { mutableStateOf<List<RepairAttachment>>(emptyList()) }
    val progress = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }
    // 相册多选（最多 5 张），选完后在协程里压缩并上传
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(5),
    ) { uris ->
        scope.launch {
            // The picker returns an empty list when the user cancels, so nothing changes and the
            // flag is never set in that case.
            if (uris.isEmpty()) return@launch
            picking.value = true
            progress.value = "正在压缩并上传 ${uris.size} 张…"
            // Only as many URIs as there are free slots are uploaded: with 3 photos attached and 4
            // picked, take(2) keeps the first two. The successful items and the error count are
            // split into a pair.
            val (urls, failed) = copyPickedPhotos(
                emptyList(), uris.take(5 - attachments.value.size), context, actor.orEmpty(),
            ).let { it.items to it.errors }
            if (urls.isNotEmpty()) attachments.value = attachments.value + urls
            // With 1 failed and some uploaded, the text becomes the partial-failure message; with
            // none uploaded it asks the user to reselect; with no failures the line is cleared.
            progress.value = when {
                failed > 0 && urls.isNotEmpty() -> "已上传 ${urls.size} 张，$failed 张失败，可重传"
                failed > 0 -> "$failed 张上传失败，可重新选择重试"
                else -> null
            }
            // Clearing the flag turns the back handler, the album button and the submit button on
            // again.
            picking.value = false
        }
    }
    // While an upload runs, this handler is disabled, so system back goes to the next registered
    // handler instead of onClose; the top-bar arrow still calls onClose at any time.
    BackHandler(enabled = !picking.value, onBack = onClose)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (kind == "part") "提交配件需求" else "补充处理资料") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, null) } },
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
                "${order.number} · ${order.project.name} · ${order.elevator}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            // Part form: the model field is optional, since the submit check ignores it, and the
            // quantity is free text that is parsed only when the button state is computed and on
            // submit.
            if (kind == "part") {
                OutlinedTextField(nameOrContent.value, { nameOrContent.value = it }, label = ComposableSingletonsRepairDetail.partNameLabel, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(modelOrReason.value, { modelOrReason.value = it }, label = ComposableSingletonsRepairDetail.partModelLabel, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(qty.value, { qty.value = it }, label = ComposableSingletonsRepairDetail.quantityLabel, modifier = Modifier.width(110.dp))
                OutlinedTextField(purpose.value, { purpose.value = it }, label = ComposableSingletonsRepairDetail.purposeLabel, modifier = Modifier.fillMaxWidth(), minLines = 3)
            } else {
                OutlinedTextField(nameOrContent.value, { nameOrContent.value = it }, label = ComposableSingletonsRepairDetail.supplementContentLabel, modifier = Modifier.fillMaxWidth(), minLines = 3)
                OutlinedTextField(modelOrReason.value, { modelOrReason.value = it }, label = ComposableSingletonsRepairDetail.reasonLabel, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(result.value, { result.value = it }, label = ComposableSingletonsRepairDetail.resultLabel, modifier = Modifier.fillMaxWidth())
            }
            // Disabled during uploads and once five photos are attached, which matches the
            // picker's limit of five.
            OutlinedButton(
                enabled = !picking.value && (attachments.value.size < 5),
                onClick = {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                content = ComposableSingletonsRepairDetail.addFromAlbumText,
            )
            attachments.value.forEach { photo ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EvidenceImage(photo.path, Modifier.size(72.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(photo.title, modifier = Modifier.weight(1f))
                    // List minus removes the first element equal to photo, so if two equal
                    // attachments are listed, only one goes per tap.
                    IconButton(onClick = { attachments.value = attachments.value - photo }, content = ComposableSingletonsRepairDetail.removePhotoIcon)
                }
            }
            progress.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Button(
                // The same checks requestPart and supplement make, so the button never throws.
                enabled = (if (kind == "part") nameOrContent.value.isNotBlank() && purpose.value.isNotBlank() && (qty.value.trim().toIntOrNull() ?: 0) > 0 else nameOrContent.value.isNotBlank()) && !picking.value,
                onClick = {
                    val after =
                        if (kind == "part") {
                            // Part values are trimmed before use. toInt cannot fail here because
                            // the enable check already parsed the same trimmed quantity as a
                            // positive number: " 3 " gives 3, while "0" or "x" keeps the button
                            // off.
                            requestPart(order, nameOrContent.value.trim(), modelOrReason.value.trim(), qty.value.trim().toInt(), purpose.value.trim(), attachments.value, postponeVisitId, actor.orEmpty())
                        } else {
                            // Unlike the part branch, supplement text is passed as typed, without
                            // trimming.
                            supplement(order, nameOrContent.value, modelOrReason.value, result.value, attachments.value, postponeVisitId, actor.orEmpty())
                        }
                    scope.launch {
                        // onUpdate returns null on success (the detail then closes this form) and an
                        // error message otherwise.
                        val err = onUpdate(after)
                        // Nothing here clears the inputs or attachments, so after the long toast
                        // the user can edit and submit again.
                        if (err != null) {
                            Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                content = if (kind == "part") ComposableSingletonsRepairDetail.submitPartRequestText else ComposableSingletonsRepairDetail.submitSupplementText,
            )
        }
    }
}

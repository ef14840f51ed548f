/*
 * Shows the new repair order form and turns it into a submission. Form fields live in Compose
 * state; photos come from the camera or album, and videos are recorded or picked, then measured,
 * trimmed and compressed into `videos`. On submit the form is checked, any videos are uploaded in
 * order when the server accepts them, and the returned ids go into the JSON payload handed to
 * onSubmit with the photo attachments. `busy` and `compressing` disable the buttons that would
 * start overlapping work. `videoJob` is shared by the compression launch, its cancel button and
 * leaveDraft, so any of them can stop a running compression.
 */
package com.weltabex.oa.repair

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchVisit
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Cancels the compression, removes the draft's captured and compressed videos, and leaves. */
internal fun leaveDraft(
    onBack: () -> Unit,
    videoJob: androidx.compose.runtime.MutableState<Job?>,
    captureVideoPath: androidx.compose.runtime.MutableState<String?>,
    videos: androidx.compose.runtime.MutableState<ArrayList<RepairVideo>>,
) {
    // Cancelling comes first, so the compression coroutine rethrows CancellationException instead
    // of appending its result to the list cleared below.
    videoJob.value?.cancel()
    // This is the raw recording, if one was started; the compressed copies are deleted on the next
    // line.
    captureVideoPath.value?.let { File(it).delete() }
    // Each held video has two files, the compressed video and its poster image, and both are
    // deleted.
    videos.value.forEach { File(it.path).delete(); File(it.poster).delete() }
    // A new list object is assigned, so observers of the state see the change.
    videos.value = ArrayList()
    onBack()
}

/**
 * 新建维修单: project, elevators, engineer, cause, result, parts used from the engineer's holdings,
 * photos and videos. Videos are uploaded first (when the server takes them), then onSubmit posts the
 * sheet with the photos.
 */
@Composable
fun NewRepairSheet(
    data: BootstrapData,
    currentUser: AppUser,
    visits: List<PunchVisit>,
    onDismiss: () -> Unit,
    onSubmit: suspend (JSONObject, List<RepairAttachment>) -> Unit,
    videoApi: RepairVideoApi,
    inventoryApi: InventoryApi,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The id survives recreation, and one value is used both as the payload "id" and for every
    // video upload. A retried submit therefore sends the same id again.
    val draftId = rememberSaveable { UUID.randomUUID().toString() }
    val projectId = rememberSaveable { mutableStateOf<String?>(null) }
    val otherProjects = rememberSaveable { mutableStateOf(false) }
    val projectQuery = rememberSaveable { mutableStateOf("") }
    val elevatorIds = rememberSaveable { mutableStateOf(listOf<String>()) }
    // An empty employeeId becomes null, which the submit check treats as no engineer chosen.
    val engineerId = rememberSaveable { mutableStateOf(currentUser.employeeId.ifEmpty { null }) }
    val cause = rememberSaveable { mutableStateOf("") }
    val result = rememberSaveable { mutableStateOf("") }
    val parts = rememberSaveable { mutableStateOf("") }
    val outcome = rememberSaveable { mutableStateOf("resolved") }
    // Holdings use plain remember, so recreation empties them until the parts button reloads them.
    val holdings = remember { mutableStateOf(emptyList<InventoryHolder>()) }
    val usagePart = rememberSaveable { mutableStateOf("") }
    val usagesText = rememberSaveable { mutableStateOf("") }
    // Each pair is (part id, quantity text); adding a usage replaces any earlier pair for the same
    // part, so a part id appears at most once.
    val usages = rememberSaveable { mutableStateOf(listOf<Pair<String, String>>()) }
    // Both timestamps start at the same instant, the first composition, and plain remember resets
    // them on recreation.
    val arrived = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val reported = remember { mutableLongStateOf(arrived.longValue) }
    // Photos and videos are replaced by new lists on each change rather than mutated in place.
    val photos = remember { mutableStateOf(ArrayList<String>()) }
    val videos = remember { mutableStateOf(ArrayList<RepairVideo>()) }
    val videoJob = remember { mutableStateOf<Job?>(null) }
    // The capture paths are saveable, so the path chosen before launching the camera is still
    // known if the activity is recreated before the result arrives.
    val captureVideoPath = rememberSaveable { mutableStateOf<String?>(null) }
    val capturePhotoPath = rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null pair (source uri, duration in ms) opens the trim dialog below.
    val trim = remember { mutableStateOf<Pair<Uri, Long>?>(null) }
    val compressing = remember { mutableStateOf(false) }
    val compressProgress = remember { mutableIntStateOf(0) }
    val localPlayback = remember { mutableStateOf<RepairVideo?>(null) }
    val uploadStatus = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val leave = remember { LeaveDraftCallback(onDismiss, videoJob, captureVideoPath, videos) }
    BackHandler(onBack = leave)
    DisposableEffect(Unit) { VideoJobDisposer(videoJob) }
    // Runs once on IO; at first composition `videos` is still empty, so no held path is passed as
    // one to keep.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { cleanOldRepairVideos(context, videos.value.map { it.path }.toSet()) } }

    // The directory is created if needed, and each file gets a random UUID name with the given
    // extension.
    fun newFile(dir: File, ext: String) = File(dir.apply { mkdirs() }, "${UUID.randomUUID()}.$ext")
    // The authority is the package name plus ".fileprovider" and must match the FileProvider
    // declared for the app.
    fun uriOf(file: File) = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // A picked or recorded video is measured first; its span is then chosen in RepairVideoTrim.
    fun takeVideo(uri: Uri) = scope.launch {
        try {
            // Storing the measured duration with the uri is what opens the trim dialog; a read
            // failure becomes the form error instead.
            trim.value = uri to withContext(Dispatchers.IO) { inspectVideo(context, uri) }.durationMs
        } catch (e: Exception) {
            error.value = e.message ?: "无法读取视频，请重新选择"
        }
    }
    // The picker limits a single pick to five items.
    val album = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) { uris ->
        scope.launch { loadRepairPhotos(busy, uris, photos, context, error) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val path = capturePhotoPath.value
        // A photo is appended only if the camera reports success, a path was recorded and fewer
        // than five photos are held.
        if (taken && path != null && photos.value.size < 5) photos.value = ArrayList(photos.value + path)
    }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(::takeVideo) }
    // A successful recording goes through the same measure-and-trim path as a picked video.
    val recordVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { taken ->
        captureVideoPath.value?.let { if (taken) takeVideo(Uri.fromFile(File(it))) }
    }

    // Cancel closes the dialog. Confirm closes it and compresses the chosen start..end span,
    // storing the Job so the cancel button and leaveDraft can stop it.
    trim.value?.let { (uri, duration) ->
        RepairVideoTrim(duration, { trim.value = null }) { start, end ->
            trim.value = null
            videoJob.value = scope.launch {
                compressing.value = true; error.value = ""
                try {
                    val video = compressRepairVideo(context, uri, start, end) { compressProgressUpdate(it, compressProgress) }
                    videos.value = ArrayList(videos.value + video)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than shown as an error; the finally block
                    // still clears `compressing`.
                    throw e
                } catch (e: Exception) {
                    error.value = e.message ?: "视频压缩失败，请选择其他视频"
                } finally {
                    compressing.value = false
                }
            }
        }
    }
    // Plays a held video from its local compressed file; closing the player clears the selection.
    localPlayback.value?.let { RepairVideoPlayer(Uri.fromFile(File(it.path))) { localPlayback.value = null } }

    // `own` holds the assigned projects. `others` holds the unassigned ones whose name contains
    // the trimmed query, so an empty query lists every unassigned project.
    val own = data.projects.filter { it.assigned }
    val project = data.projects.firstOrNull { it.id == projectId.value }
    val others = data.projects.filter { !it.assigned && projectQuery.value.trim() in it.name }
    val submit: () -> Unit = submit@{
        // The checks run in order: project first, then elevators, engineer, cause and result
        // together. A missing project sets only "请选择项目".
        val chosen = project ?: return@submit run { error.value = "请选择项目" }
        if (elevatorIds.value.isEmpty() || engineerId.value == null || cause.value.isBlank() || result.value.isBlank()) {
            error.value = "请选择电梯、维修人员并填写故障原因和处理结果"
            return@submit
        }
        scope.launch {
            busy.value = true; error.value = ""
            try {
                // Uploads run one after another in list order. If one throws, the later ones are
                // skipped and onSubmit is not called. When the API is disabled, videos are left
                // out and video_ids is empty.
                val videoIds = if (videos.value.isNotEmpty() && videoApi.enabled()) {
                    videos.value.mapIndexed { index, video ->
                        videoApi.upload(chosen.id, draftId, video) { scope.launch { setUploadStatus(index, it, videos, uploadStatus) } }
                    }
                } else {
                    emptyList()
                }
                // Times are sent as epoch milliseconds, and part usage quantities are sent as the
                // entered text. visit_id is the first visit to this project with no exit, or JSON
                // null.
                val payload = JSONObject().put("id", draftId).put("project_id", chosen.id).put("elevator_ids", JSONArray(elevatorIds.value))
                    .put("engineer_id", engineerId.value).put("reported_at", reported.longValue).put("arrived_at", arrived.longValue)
                    .put("cause", cause.value.trim()).put("result", result.value.trim()).put("parts", parts.value.trim()).put("outcome", outcome.value)
                    .put("part_usages", JSONArray(usages.value.map { JSONObject().put("part_id", it.first).put("quantity", it.second) }))
                    .put("video_ids", JSONArray(videoIds))
                    .put("visit_id", visits.firstOrNull { it.projectId == chosen.id && it.exit == null }?.id ?: JSONObject.NULL)
                // Titles are numbered from 1, so the second photo is "维修照片2"; time is the submit
                // time, not the capture time.
                val attachments = photos.value.mapIndexed { i, path ->
                    RepairAttachment(title = "维修照片${i + 1}", path = path, category = "photo", time = System.currentTimeMillis(), actor = currentUser.displayName)
                }
                onSubmit(payload, attachments)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure, including one from onSubmit, is shown here; the text is only a
                // fallback when the exception has no message.
                error.value = e.message ?: "视频上传失败，请重试"
            } finally {
                // Runs on success and on failure alike, re-enabling the form and clearing the
                // upload progress text.
                busy.value = false; uploadStatus.value = ""
            }
        }
    }

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                IconButton(leave, content = backIconFromForm)
                newOrderTitleText()
            }
        }
        item(content = arrivalIntroItem)
        if (own.isEmpty()) item(content = noOwnProjectsItem)
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (own + listOfNotNull(project?.takeIf { !it.assigned })).forEach { p ->
                    FilterChip(p.id == projectId.value, { projectId.value = p.id; elevatorIds.value = emptyList() }, { Text(p.name) },
                        leadingIcon = if (p.id == projectId.value) checkIcon else null)
                }
                TextButton({ otherProjects.value = !otherProjects.value }) { Text("其他项目") }
            }
        }
        if (otherProjects.value) {
            item { OutlinedTextField(projectQuery.value, { projectQuery.value = it }, Modifier.fillMaxWidth(), label = searchProjectText, singleLine = true) }
            if (others.isEmpty()) item(content = noMatchItem)
            // Picking a search result selects it, clears the elevators and closes the search.
            items(others, key = { it.id }) { p ->
                TextButton({ projectId.value = p.id; elevatorIds.value = emptyList(); otherProjects.value = false }) { Text(p.name) }
            }
        }
        project?.let { p ->
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    p.elevatorDetails.forEach { e ->
                        val on = e.id in elevatorIds.value
                        // Tapping an elevator chip toggles its id in or out of the selection.
                        FilterChip(on, { elevatorIds.value = if (on) elevatorIds.value - e.id else elevatorIds.value + e.id }, { Text(e.label) },
                            leadingIcon = if (on) checkIcon else null)
                    }
                }
            }
        }
        item(content = staffLabelItem)
        // Only active employees with role "worker" are offered; the list is recomputed on every
        // composition.
        val engineers = data.employees.filter { it.active && it.role == "worker" }
        items(engineers.size) { i -> EmployeeChipItem(i, engineers, engineerId, usagesText, usagePart, arrived, reported, busy) }
        item { OutlinedTextField(cause.value, { cause.value = it }, Modifier.fillMaxWidth(), label = faultCauseLabel) }
        item { OutlinedTextField(result.value, { result.value = it }, Modifier.fillMaxWidth(), label = handleResultLabel) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                outcomes.forEach { (code, label) -> FilterChip(outcome.value == code, { outcome.value = code }, { Text("故障$label") }) }
            }
        }
        item { OutlinedTextField(parts.value, { parts.value = it }, Modifier.fillMaxWidth(), label = partsInfoLabel) }
        item {
            TextButton({
                scope.launch {
                    try {
                        // The engineer is read at tap time, and only holdings of that engineer are
                        // kept, so parts offered follow the current choice.
                        val id = engineerId.value
                        holdings.value = inventoryApi.load(id, 1).holders.filter { it.employeeId == id }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = e.message ?: "配件读取失败"
                    }
                }
            }, enabled = !busy.value, content = rereadPartsText)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                holdings.value.forEach { h ->
                    FilterChip(usagePart.value == h.partId, { usagePart.value = h.partId }, { Text("${h.part} ${stockQty(h.quantity)}${h.unit}") })
                }
            }
            // The quantity field appears once a held part is chosen, and adding is enabled only
            // when validStockQty accepts the trimmed text. Adding 2 for a part already listed with
            // 1 replaces it with 2, then clears the selection and field.
            if (usagePart.value.isNotEmpty()) {
                OutlinedTextField(usagesText.value, { usagesText.value = it }, Modifier.fillMaxWidth(), label = usageCountLabel, singleLine = true)
                TextButton({
                    usages.value = usages.value.filter { it.first != usagePart.value } + (usagePart.value to usagesText.value.trim())
                    usagePart.value = ""; usagesText.value = ""
                }, enabled = validStockQty(usagesText.value.trim()), content = addUsageText)
            }
        }
        items(usages.value) { usage ->
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // If holdings no longer contain the part, for example after recreation, the part
                // id is shown and the unit is left blank.
                val h = holdings.value.firstOrNull { it.partId == usage.first }
                Text("${h?.part ?: usage.first} × ${stockQty(usage.second)}${h?.unit.orEmpty()}", Modifier.weight(1f))
                // The pair is removed by equality, which is unique per part id.
                TextButton({ usages.value = usages.value - usage }, content = removeText)
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({
                    // The path is saved before launching, because the camera result reports only
                    // success.
                    val file = newFile(context.cacheDir, "jpg").also { capturePhotoPath.value = it.absolutePath }
                    camera.launch(uriOf(file))
                }, enabled = !busy.value && photos.value.size < 5, content = takePhotoText)
                OutlinedButton({ album.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !busy.value && photos.value.size < 5, content = pickFromAlbumText)
            }
        }
        items(photos.value.size) { i -> PhotoItem(i, photos.value, photos, busy) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({
                    // Recordings go to filesDir/repair_videos, and the path is kept for the
                    // capture result.
                    val file = newFile(File(context.filesDir, "repair_videos"), "mp4").also { captureVideoPath.value = it.absolutePath }
                    recordVideo.launch(uriOf(file))
                }, enabled = !busy.value && !compressing.value, content = recordVideoText)
                OutlinedButton({ pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                    enabled = !busy.value && !compressing.value, content = chooseVideoText)
            }
            if (compressing.value) {
                Text("正在压缩视频 ${compressProgress.intValue}%")
                // Progress is a whole percent, so the bar uses progress / 100, for example 45
                // becomes 0.45.
                LinearProgressIndicator({ compressProgress.intValue / 100f }, Modifier.fillMaxWidth())
                TextButton({ videoJob.value?.cancel() }, content = cancelCompressText)
            }
        }
        items(videos.value.size) { i -> RepairSheetItemContent(videos.value, videos, localPlayback, busy, compressing)(this, i) }
        if (uploadStatus.value.isNotEmpty()) item { Text(uploadStatus.value) }
        if (error.value.isNotEmpty()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
        // Submitting is blocked while busy, so a second tap cannot post twice, and while
        // compressing, so a video still being compressed is not left out.
        item { Button(submit, Modifier.fillMaxWidth(), enabled = !busy.value && !compressing.value) { Text(if (busy.value) "正在提交…" else "提交维修单") } }
    }
}

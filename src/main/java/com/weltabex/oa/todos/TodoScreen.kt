package com.weltabex.oa.todos

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.management.businessToday
import com.weltabex.oa.management.businessZone
import com.weltabex.oa.management.shiftDay
import com.weltabex.oa.punch.PunchCamera
import com.weltabex.oa.todos.ComposableSingletonsTodoScreen as Labels
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The to-do tab's icon with the pending count as its badge. */
@Composable
fun TodoNavIcon(pending: Int) {
    // The badge appears only for a positive count, so zero or a negative value shows the bare
    // icon.
    BadgedBox(badge = { if (pending > 0) Badge { Text("$pending") } }, content = Labels.todoBadgeIcon)
}

/** An ISO 8601 time as "MM-dd HH:mm" on the business day's clock; text it can't read stays as is. */
fun formatTodoTime(iso: String): String = runCatching {
    // Keeps the first 19 characters, which run through the seconds and drop any fraction. The
    // offset is rewritten for the Z pattern: a trailing Z becomes +0000, and an ending of +08:00
    // becomes +0800.
    val normalized = iso.take(19) + if (iso.endsWith("Z")) "+0000" else iso.takeLast(6).replace(":", "")
    // The !! turns a null parse into an exception, which runCatching turns into the unchanged
    // input.
    val instant = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized)!!
    // Output follows businessZone, not the device zone: a +0000 time of 00:30 shows as 08:30 when
    // that zone is eight hours ahead.
    SimpleDateFormat("MM-dd HH:mm", Locale.US).apply { timeZone = businessZone }.format(instant)
}.getOrElse { iso }

/** A photo of a to-do, read through the source from portal.example; a failed read offers a reload. */
@Composable
fun TodoImage(source: TodoSource, url: String, modifier: Modifier = Modifier, full: Boolean = false, onClick: () -> Unit) {
    // All three states are keyed on url, so a new url drops the old bitmap and its failure and
    // starts the retry count afresh.
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    var attempt by remember(url) { mutableIntStateOf(0) }
    // Reruns on url or attempt, and each run clears failed first, so the reload button disappears
    // while the image is read again.
    LaunchedEffect(url, attempt) {
        failed = false
        try {
            bitmap = source.image(url)
            // A null bitmap counts as a failure, the same as an exception.
            failed = bitmap == null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed = true
        }
    }
    Box(modifier) {
        val image = bitmap
        // While the first read is pending, neither branch matches and the box stays empty.
        when {
            image != null -> Image(
                image.asImageBitmap(),
                contentDescription = "待办照片",
                modifier = Modifier.fillMaxSize().clickable(onClick = onClick),
                contentScale = if (full) ContentScale.Fit else ContentScale.Crop,
            )
            // Bumping attempt restarts the effect above for the same url.
            failed -> TextButton({ attempt++ }, content = Labels.reloadPhotoLabel)
        }
    }
}

/** One to-do in the list: title, the other party, status and how late it is. */
@Composable
fun TodoRow(item: TodoItem, boss: Boolean, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(item.title, fontWeight = FontWeight.SemiBold)
            // Managers see who is doing the task, and workers see who assigned it.
            Text("${if (boss) item.assignee else item.creator} · ${item.statusLabel}", fontSize = 13.sp)
            // The overdue line appears only when overdue is set, with overdueDays as the count.
            if (item.overdue) Text("已逾期 ${item.overdueDays} 天", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}

/**
 * The to-do tab: the week's list with its counts, a to-do's detail with its history and actions,
 * and for managers the assign and edit form. openId opens that to-do once (from a notice).
 */
@Composable
fun TodoScreen(modifier: Modifier, session: AuthSession, state: TodoState, openId: String?, onOpened: () -> Unit) {
    // Any role other than WORKER counts as a manager here and gets assigning, editing and
    // cancelling.
    val boss = session.user.role != AppRole.WORKER
    val selected = remember { mutableStateOf<String?>(null) }
    // An empty string means no preview; any url opens the full-screen photo above everything else.
    val preview = remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<TodoItem?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Selects the to-do and calls onOpened, so the caller can clear the request. The same id given
    // twice in a row does not rerun, because the key is unchanged.
    LaunchedEffect(openId) {
        if (openId != null) {
            selected.value = openId
            onOpened()
        }
    }
    Box(modifier.padding(horizontal = 16.dp)) {
        val open = selected.value
        // The order of the branches is the priority. A preview covers the form, the detail and the
        // list, and the form covers the detail.
        when {
            preview.value.isNotEmpty() -> Column(Modifier.fillMaxSize()) {
                TextButton({ preview.value = "" }, content = Labels.closePhotoLabel)
                // The click handler does nothing here, because the preview is closed only through
                // its button.
                TodoImage(state.source, preview.value, Modifier.fillMaxSize(), full = true) {}
            }
            // The form gets editing, which is null for a new to-do. After a save, state.changed
            // takes the result and both flags are cleared.
            creating || editing != null -> TodoForm(state, editing, { creating = false; editing = null }) { task ->
                state.changed(task)
                creating = false
                editing = null
            }
            // Editing leaves selected set, so closing or saving the form returns to the same
            // to-do's detail.
            open != null -> TodoDetail(state, open, boss, preview, { selected.value = null }) { editing = it }
            else -> TodoList(state, boss, selected) { creating = true }
        }
    }
}

@Composable
private fun TodoList(state: TodoState, boss: Boolean, selected: MutableState<String?>, onAssign: () -> Unit) {
    // null shows every date of the week.
    var day by remember { mutableStateOf<String?>(null) }
    // A null day keeps every task; otherwise onDay decides. sortedBy is stable, so tasks with
    // equal priority keep their order from state.tasks.
    val rows = state.tasks.filter { task -> day?.let { task.onDay(it) } ?: true }.sortedBy { it.priority }
    val content = TodoScreenItemContent(rows, boss, selected)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("待处理 ${state.pending} · 逾期 ${state.overdue}", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                Row {
                    IconButton(RefreshTodoStateAction(state), content = Labels.refreshTodosIcon)
                    if (boss) Button(onAssign, content = Labels.assignButtonContent)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Changing the week also clears the day filter, since the chosen day lies outside
                // the new week.
                TextButton({ state.start = shiftDay(state.start, -7); day = null }) { Text("上一周") }
                // The range runs from start to start plus 6, which makes seven days.
                Text("${state.start} ~ ${shiftDay(state.start, 6)}", Modifier.padding(top = 12.dp))
                TextButton({ state.start = shiftDay(state.start, 7); day = null }) { Text("下一周") }
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                TextButton({ day = null }, enabled = day != null, content = Labels.allDatesLabel)
                todoCountsForWeek(state.tasks, state.start).forEach { (date, count) ->
                    TextButton({ day = date }, enabled = day != date) {
                        // substring(5) drops the first five characters, which turns a yyyy-MM-dd
                        // date into MM-dd. Today's button uses its own label.
                        Text(if (date == businessToday()) "今天 $count" else "${date.substring(5)} $count")
                    }
                }
            }
        }
        if (state.loading) item(content = Labels.listLoadingIndicator)
        state.failure?.let { failure ->
            item {
                Text(failure, color = MaterialTheme.colorScheme.error)
                TextButton(RefreshTodoStateAction(state), content = Labels.refreshTodosLabel)
            }
        }
        // The empty message waits until loading ends, so it does not flash during a read.
        if (rows.isEmpty() && !state.loading) item { Text("暂无待办", Modifier.padding(vertical = 24.dp)) }
        items(rows.size, key = TodoItemKey({ it.id }, rows)) { index -> content(this, index) }
    }
}

@Composable
private fun TodoDetail(
    state: TodoState,
    id: String,
    boss: Boolean,
    preview: MutableState<String>,
    onBack: () -> Unit,
    onEdit: (TodoItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Task, retry count, note, failure, busy flag and picked photos are keyed on id, so opening
    // another to-do starts from a clean state.
    var task by remember(id) { mutableStateOf<TodoItem?>(null) }
    var attempt by remember(id) { mutableIntStateOf(0) }
    val failure = remember(id) { mutableStateOf<String?>(null) }
    val busy = remember(id) { mutableStateOf(false) }
    var note by remember(id) { mutableStateOf("") }
    // Local photo paths waiting to be sent. The list is always replaced with a new ArrayList
    // rather than changed in place, so Compose sees each change.
    val photos = remember(id) { mutableStateOf(ArrayList<String>()) }
    // Not keyed on id, so the dialog and camera flags outlive a switch of to-do.
    var confirmCancel by remember { mutableStateOf(false) }
    var camera by remember { mutableStateOf(false) }
    // A null uri means the picker was dismissed, and then nothing is loaded.
    val album = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadPickedPhoto(context, uri, photos, failure) }
    }
    LaunchedEffect(id, attempt) {
        try {
            task = state.source.detail(id)
            // The failure is cleared only after a successful read, so a retry keeps the old
            // message until it succeeds.
            failure.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure.value = error.message ?: "待办读取失败，请重试"
        }
    }
    // Posts one action; the answer replaces the shown copy and the list's.
    fun act(payload: JSONObject, withPhotos: Boolean = false) {
        // Before the detail has loaded there is nothing to act on, so taps do nothing.
        val current = task ?: return
        scope.launch {
            busy.value = true
            try {
                // Every payload carries the version of the copy on screen. Picked photos go along
                // only when withPhotos is true, so cancel never sends them.
                val updated = state.source.action(current.id, payload.put("version", current.version), if (withPhotos) photos.value else emptyList())
                task = updated
                state.changed(updated)
                // The note and picked photos are cleared only after a success, so a failed submit
                // keeps the input for another try.
                note = ""
                photos.value = ArrayList()
                failure.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure.value = error.message ?: "提交失败，请重试"
            } finally {
                // busy is always reset in finally, so the buttons come back after success, failure
                // or cancellation.
                busy.value = false
            }
        }
    }
    // The camera takes the whole detail, and the return also skips the cancel dialog; a taken
    // photo is appended to the picked list.
    if (camera) {
        PunchCamera(onTaken = { path -> camera = false; photos.value = ArrayList(photos.value + path) }, onBack = { camera = false })
        return
    }
    val t = task
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { TextButton(onBack, content = Labels.backLabel) }
        // The indicator shows only while there is neither a task nor an error.
        if (t == null && failure.value == null) item(content = Labels.detailLoadingIndicator)
        failure.value?.let { message ->
            item {
                Text(message, color = MaterialTheme.colorScheme.error)
                // Reload is offered only when no task has loaded. A failed action with a task on
                // screen shows just the message.
                if (t == null) TextButton({ attempt++ }, content = Labels.reloadLabel)
            }
        }
        // Without a task, no further items are added.
        if (t == null) return@LazyColumn
        item {
            Text(t.title, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            if (t.description.isNotBlank()) Text(t.description)
            Text("${t.assignee} · ${t.statusLabel}")
            // The due date and project are appended only when present, so the line can be as short
            // as the start date.
            Text("开始 ${t.date}" + (t.dueDate?.let { " · 截止 $it" } ?: "") + (if (t.project.isNotBlank()) " · ${t.project}" else ""), fontSize = 13.sp)
            if (t.note.isNotBlank()) Text(t.note)
        }
        items(t.photos.size) { index -> TodoPhotoItem(t.photos, state, preview)(this, index) }
        // Only active to-dos get the edit, cancel, note, photo and submit controls.
        if (t.active) {
            item {
                if (boss) {
                    Row {
                        TextButton({ onEdit(t) }, enabled = !busy.value, content = Labels.editTodoLabel)
                        TextButton({ confirmCancel = true }, enabled = !busy.value, content = Labels.cancelTodoErrorLabel)
                    }
                }
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("进展说明") })
                Row {
                    OutlinedButton({ camera = true }, enabled = !busy.value, content = Labels.takePhotoLabel)
                    OutlinedButton({ album.launch("image/*") }, enabled = !busy.value, content = Labels.pickFromGalleryLabel)
                }
            }
            val picked = photos.value
            // Each picked path gets a row built from the list, its holder and the busy flag.
            items(picked.size) { index -> TodoPathRow(picked, photos, busy)(this, index) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Progress needs a non-blank note, while completion may be sent with an empty
                    // note. Both trim the note and send the picked photos.
                    Button({ act(JSONObject().put("action", "progress").put("progress_note", note.trim()), true) }, enabled = !busy.value && note.isNotBlank(), content = Labels.updateProgressLabel)
                    Button({ act(JSONObject().put("action", "complete").put("completion_note", note.trim()), true) }, enabled = !busy.value, content = Labels.completeTaskLabel)
                }
            }
        }
        item(content = Labels.recordsHeader)
        // Newest first.
        val order = t.history.indices.reversed().toList()
        val history = TodoHistoryItem(order, t, state, preview)
        items(order.size) { index -> history(this, index) }
    }
    // Confirming closes the dialog before posting cancel, so a slow request does not leave it
    // open.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = Labels.cancelTodoDialogTitle,
            text = Labels.cancelTodoDialogText,
            confirmButton = {
                TextButton({ confirmCancel = false; act(JSONObject().put("action", "cancel")) }, content = Labels.cancelTodoConfirmLabel)
            },
            dismissButton = { TextButton({ confirmCancel = false }, content = Labels.closeLabel) },
        )
    }
}

/** The assign form (task null) and the edit form; saving goes through saveTodo. */
@Composable
private fun TodoForm(state: TodoState, task: TodoItem?, onClose: () -> Unit, onSaved: (TodoItem) -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered once: the edited task's id, or a new random UUID for a fresh to-do, so every save
    // from this form uses the same id.
    val id = remember { task?.id ?: UUID.randomUUID().toString() }
    val title = remember { mutableStateOf(task?.title ?: "") }
    val description = remember { mutableStateOf(task?.description ?: "") }
    val person = remember { mutableStateOf(task?.assigneeId ?: "") }
    val project = remember { mutableStateOf(task?.projectId ?: "") }
    val date = remember { mutableStateOf(task?.date ?: businessToday()) }
    val due = remember { mutableStateOf(task?.dueDate ?: "") }
    // Zero is the starting value when there is no task or the task has no interval.
    val interval = remember { mutableIntStateOf(task?.updateInterval ?: 0) }
    val failure = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val fingerprint = remember { mutableStateOf("") }
    // Held across saves from this form and handed to saveTodo as holders, together with the other
    // fields.
    val requestId = remember { mutableStateOf("") }
    var options by remember { mutableStateOf<TodoOptions?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on reload, so the reload-employees button reads the options again. A failure sets the
    // form's failure text.
    LaunchedEffect(reload) {
        try {
            options = state.source.options()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure.value = error.message ?: "员工读取失败，请重试"
        }
    }
    val people = options?.people.orEmpty().map { it.id to it.name }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            TextButton(onClose, content = Labels.closeLabel)
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = Labels.taskTitleLabel, placeholder = Labels.taskTitlePlaceholder)
            OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = Labels.taskDescriptionLabel)
            TodoSelect("执行人", people, person)
            TextButton({ reload++ }, content = Labels.reloadEmployeesLabel)
            TodoSelect("项目", options?.projects.orEmpty(), project)
            OutlinedTextField(date.value, { date.value = it }, Modifier.fillMaxWidth(), label = { Text("开始日期") })
            OutlinedTextField(due.value, { due.value = it }, Modifier.fillMaxWidth(), label = { Text("截止日期") })
            OutlinedTextField(
                interval.intValue.toString(),
                { interval.intValue = it.toIntOrNull() ?: 0 },
                Modifier.fillMaxWidth(),
                label = { Text("更新间隔（天）") },
            )
            failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                {
                    // saveTodo runs in the form's coroutine scope and gets the callbacks, the
                    // state and every field holder.
                    scope.launch {
                        saveTodo(id, task, onSaved, state, due, date, failure, busy, title, description, person, interval, project, fingerprint, requestId)
                    }
                },
                // An empty title or no assignee is never sent.
                enabled = !busy.value && title.value.isNotBlank() && person.value.isNotBlank(),
            ) { Text("保存") }
        }
    }
}

/** A choice among (value, label) pairs; the list opens under the field. */
@Composable
private fun TodoSelect(label: String, items: List<Pair<String, String>>, value: MutableState<String>) {
    val expanded = remember { mutableStateOf(false) }
    // When the stored value matches no pair, for example before the options load, the fallback
    // label is shown.
    val current = items.firstOrNull { it.first == value.value }?.second ?: "未选择"
    // The button toggles the list, so a second tap closes it.
    OutlinedButton({ expanded.value = !expanded.value }, Modifier.fillMaxWidth()) { Text("$label：$current") }
    if (expanded.value) {
        // The height is capped at 240 dp, so a long list scrolls inside the form.
        LazyColumn(Modifier.heightIn(max = 240.dp)) {
            items(items.size, key = TodoItemKey({ it.first }, items), itemContent = todoSelectItem(items, { value.value = it }, expanded))
        }
    }
}

/*
 * Renders the repair-order screens: a list that sorts each order into one of three queues for the
 * current actor, and a form that builds a new order. In the list, queueOf places each order in a
 * queue, the selected chip and the search text pick which orders show, and tapping an order hands
 * its id to onOpen. In the form, state is kept across recompositions and the picked photos are
 * copied into attachments. Submitting assembles one RepairOrder with three tasks and one opening
 * event, then passes it to onSave. onSave's result is either null or an error text shown under the
 * form.
 */
package com.weltabex.oa.repair

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppEmployee
import com.weltabex.oa.punch.PunchProject
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.punch.punchProjects
import com.weltabex.oa.punch.punchTime
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.UUID

@Composable
fun RepairList(
    modifier: Modifier,
    orders: List<RepairOrder>,
    visits: List<PunchVisit>,
    onOpen: (String) -> Unit,
    onAdd: () -> Unit,
    canCreate: Boolean = true,
    currentActor: String = "张伟",
) {
    // Both the queue tab and the search text use rememberSaveable, so they survive activity
    // recreation.
    var selectedIndex by rememberSaveable { mutableStateOf(0) }
    var search by rememberSaveable { mutableStateOf("") }
    // The search is a plain case-sensitive substring test on the four fields glued together with
    // no separator, so a query can match across a boundary. For example, project "A" plus elevator
    // "B" gives "AB…", which matches the search "AB".
    val filtered = orders.filter { order ->
        queueOf(visits, currentActor, order) == selectedIndex &&
            (search.isBlank() || "${order.project.name}${order.elevator}${order.issue}${order.number}".contains(search))
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("维修工单", style = MaterialTheme.typography.headlineSmall)
                // Without canCreate the add button is left out, and the header only shows the
                // title.
                if (canCreate) IconButton(onClick = onAdd, content = ComposableSingletonsRepairList.addRepairIcon)
            }
        }
        item {
            Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("待我处理", "等待中", "已完成").forEachIndexed { index, label ->
                    val count = orders.count { queueOf(visits, currentActor, it) == index }
                    FilterChip(
                        selected = selectedIndex == index,
                        onClick = { selectedIndex = index },
                        label = { Text("$label $count") },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        item {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsRepairList.searchLabel,
                singleLine = true,
            )
        }
        // A placeholder row shows when the current queue and search leave nothing to list.
        if (filtered.isEmpty()) item(content = ComposableSingletonsRepairList.emptyQueueItem)
        // Order ids are used as lazy-list keys, so they must be unique within orders, as Compose
        // requires.
        items(filtered, key = { it.id }) { order -> RepairOrderItem(order, onOpen, visits) }
    }
}

// 0 = 待我处理，1 = 等待中，2 = 已完成
private fun queueOf(visits: List<PunchVisit>, actor: String, order: RepairOrder): Int = when {
    // The resolved check comes first, so a confirmed order goes to 已完成 even if the actor still
    // owns one of its tasks.
    order.faultStatus == "已确认解决" -> 2
    displayTasks(order, visits).any { it.owner == actor } -> 0
    else -> 1
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewRepair(
    onBack: () -> Unit,
    onSave: suspend (RepairOrder) -> String?,
    projects: List<PunchProject> = punchProjects,
    people: List<AppEmployee> = emptyList(),
    actor: String = "张伟",
    live: Boolean = false,
) {
    // With no projects, both projectId and elevator start as "". The blank elevator then keeps the
    // submit button disabled.
    var projectId by rememberSaveable { mutableStateOf(projects.firstOrNull()?.id ?: "") }
    var elevator by rememberSaveable {
        mutableStateOf(projects.firstOrNull()?.elevators?.firstOrNull() ?: "")
    }
    var issue by rememberSaveable { mutableStateOf("") }
    var assignee by rememberSaveable { mutableStateOf(actor) }
    // error, attachments, processing and submitting use plain remember, so they reset when the
    // activity is recreated. The text fields and draftId are saveable and survive.
    var error by remember { mutableStateOf<String?>(null) }
    var timeMillis by rememberSaveable { mutableStateOf(System.currentTimeMillis()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var attachments by remember { mutableStateOf(emptyList<RepairAttachment>()) }
    var processing by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    // The draft id is generated once and saved. A retry after a failed submit therefore sends an
    // order with the same id.
    val draftId = rememberSaveable { UUID.randomUUID().toString() }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 5),
    ) { uris ->
        scope.launch {
            processing = true
            // The snapshot is taken before the suspending copy. r.items is read as this list
            // followed by the new items, so dropping its size leaves only what was just picked.
            // For example, 2 existing and 3 picked with 1 failure gives 4 items, and the last 2
            // are appended.
            val existing = attachments
            val r = copyPickedPhotos(
                existing = existing,
                uris = uris,
                context = context,
                actor = actor,
            )
            // Only the pipeline's new items are appended, so a photo removed meanwhile stays
            // removed. Failed images are only counted, never added.
            attachments = attachments + r.items.drop(existing.size)
            // The message is only set when something failed. A clean pick leaves any earlier error
            // in place.
            if (r.errors > 0) {
                error = "本次选择有 ${r.errors} 张图片处理失败，已跳过"
            }
            // Clearing processing re-enables both the photo button and the submit button.
            processing = false
        }
    }
    // 提交中屏蔽返回键与返回图标
    BackHandler { if (!submitting) onBack() }
    Scaffold(
        topBar = {
            TopAppBar(title = ComposableSingletonsRepairList.newRepairTitle, navigationIcon = { IconButton(onClick = onBack, enabled = !submitting, content = ComposableSingletonsRepairList.backIcon) })
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = ComposableSingletonsRepairList.projectHeaderItem)
            // Chips are ordered by id, descending. Choosing a project resets the elevator to that
            // project's first one, or "" if it has none.
            items(projects.sortedByDescending { it.id }) { project ->
                FilterChip(
                    selected = projectId == project.id,
                    onClick = {
                        projectId = project.id
                        elevator = project.elevators.firstOrNull() ?: ""
                    },
                    label = { Text(project.name) },
                )
            }
            item(content = ComposableSingletonsRepairList.elevatorHeaderItem)
            // If projectId matches no project, no elevator chips are shown.
            val project = projects.firstOrNull { it.id == projectId }
            items(project?.elevators.orEmpty()) { name ->
                FilterChip(selected = elevator == name, onClick = { elevator = name }, label = { Text(name) })
            }
            item { OutlinedTextField(value = issue, onValueChange = { issue = it }, modifier = Modifier.fillMaxWidth(), label = ComposableSingletonsRepairList.faultLabel, minLines = 3) }
            item { Text(if (live) "建议负责人（由经理确认派工）" else "负责人") }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    // In live mode, the choices are the distinct names of people whose role is
                    // "worker". Otherwise a fixed list is used. assignee starts as actor, which
                    // may not be in that list; then no chip looks selected, but actor is still
                    // submitted.
                    val names = if (live) {
                        people.filter { it.role == "worker" }.map { it.name }.distinct()
                    } else {
                        listOf("张伟", "刘师傅", "待经理分配")
                    }
                    names.forEach { name ->
                        FilterChip(
                            selected = assignee == name,
                            onClick = { assignee = name },
                            label = { Text(if (name == actor) "本人" else name) },
                        )
                    }
                }
            }
            item {
                Text("报修时间：${punchTime(timeMillis)}")
                // The date dialog opens first, and the time dialog opens only after a date is
                // chosen. Cancelling either one leaves timeMillis unchanged.
                TextButton(onClick = {
                    val initial = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
                    DatePickerDialog(context, { _, year, month, day ->
                        val picked = Calendar.getInstance().apply { timeInMillis = timeMillis; set(year, month, day) }
                        TimePickerDialog(context, { _, hour, minute ->
                            picked.set(Calendar.HOUR_OF_DAY, hour)
                            picked.set(Calendar.MINUTE, minute)
                            // Seconds and milliseconds carry over from the previous timeMillis;
                            // only the hour and minute are replaced.
                            timeMillis = picked.timeInMillis
                        }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), true).show()
                    }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)).show()
                }, content = ComposableSingletonsRepairList.changeReportTimeText)
            }
            item {
                // The button is disabled while a pick is being processed or once 5 photos are
                // attached. The picker itself also accepts up to 5 per launch.
                OutlinedButton(
                    onClick = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !processing && attachments.size < 5
                ) { Text("添加报修照片（${attachments.size}）") }
            }
            items(attachments, key = { it.id }) { attachment ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(attachment.title)
                    // Removal is by attachment id, so it works the same for any item in the list.
                    TextButton(onClick = { attachments = attachments.filterNot { it.id == attachment.id } }, content = ComposableSingletonsRepairList.removeText)
                }
            }
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item {
                Button(
                    onClick = {
                        submitting = true; error = null
                        scope.launch {
                            // Any exception thrown while building the order or inside onSave ends
                            // up as the error text. An example is projects.first finding no
                            // project with projectId.
                            runCatching {
                            // The order starts as 待派工 with three tasks. The report and review
                            // tasks go to the actor. The dispatch task goes to the chosen assignee
                            // in live mode, and to the actor otherwise.
                            val order = RepairOrder(
                                id = draftId,
                                projectId = projectId,
                                projectSnapshot = projects.first { it.id == projectId },
                                elevator = elevator,
                                issue = issue,
                                reporter = actor,
                                recordedBy = actor,
                                source = "工程师报修",
                                // The picked report time is the order's own time.
                                reportedAt = timeMillis,
                                assignee = assignee,
                                managerOpinion = "",
                                faultStatus = "待派工",
                                workStatus = if (live) "已上报${assignee}待分配" else "待${assignee}处理",
                                tasks = listOf(
                                    RepairTask(owner = actor, role = "工程师", action = "确认故障", kind = "report"),
                                    RepairTask(owner = if (live) assignee else actor, role = "工程经理", action = "派工处理", kind = "dispatch"),
                                    RepairTask(owner = actor, role = "工程师", action = "确认维修完成", kind = "review"),
                                ),
                                events = listOf(
                                    RepairEvent(
                                        time = timeMillis, actor = actor, role = "工程师", title = "新建报修", detail = issue,
                                        attachments = attachments.mapIndexed { index, item ->
                                            item.copy(title = "第${index + 1}张 · ${item.category} · $actor · ${punchTime(timeMillis)}")
                                        },
                                    ),
                                ),
                            )
                            // onSave returns null on success (the caller then opens the new order) or
                            // the failure text, which is shown under the form.
                            error = onSave(order)
                            }.onFailure { e ->
                                error = e.message ?: "提交失败（可稍后重试）"
                            }
                            // This runs after both success and failure, so the form becomes usable
                            // again if the caller stays on it.
                            submitting = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = issue.isNotBlank() && elevator.isNotBlank() && !processing && !submitting,
                ) { Text(if (submitting) "正在提交…" else "提交给工程经理") }
            }
        }
    }
}

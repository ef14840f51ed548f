/*
 * Shows one repair order in detail and switches between three surfaces: the worker form, a
 * full-screen evidence viewer, or a scaffold with a top bar, an action footer and a lazy body.
 * RepairDetail owns the screen's state holders: form code, selected part id, previewed attachment,
 * expanded batch, tab index and notice. It hands those same holders down to the footer, body and
 * timeline helpers, which write into them, and on the next recomposition RepairDetail reads them
 * to open the form, the part sheet or the viewer. Timeline events that share a batch id collapse
 * into one card, and one shared value decides which single batch is expanded. Photos are resolved
 * by path prefix into remote, asset or local punch images.
 */
package com.weltabex.oa.repair

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltabex.oa.punch.PunchThumbnail
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.punch.punchTime
import com.weltabex.oa.ui.theme.BeonOrange
import com.weltabex.oa.ui.theme.BeonTeal
import com.weltabex.oa.ui.theme.beonOrange
import com.weltabex.oa.ui.theme.beonTeal
import com.weltabex.oa.ui.theme.beonTealDark
import com.weltabex.oa.ui.theme.beonTealSoft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chooses what to show from its own state: an open form code wins over a previewed attachment, and
 * either one replaces the whole scaffold. onUpdate returns null on success or a message otherwise,
 * and only null closes the form and raises a notice. contextLabel becomes the body's banner line.
 * focusTime serves as the timeline note and as the text used to pick the focused batch.
 */
@Composable
fun RepairDetail(
    order: RepairOrder,
    visits: List<PunchVisit>,
    contextLabel: String?,
    focusTime: String?,
    onBack: () -> Unit,
    onUpdate: suspend (RepairOrder) -> String?,
    onPunch: () -> Unit,
    canEnter: Boolean,
    activeForOrder: Boolean,
    canAct: Boolean = true,
    actor: String? = "李四",
    onManage: (() -> Unit)? = null,
    onHandled: (() -> Unit)? = null,
) {
    // 草稿 key 绑定工单 id，rememberSaveable 跨旋转保留
    var draft by rememberSaveable(order.id) { mutableStateOf<String?>(null) }
    // 工单表单也用 rememberSaveable 跨旋转保留
    val formState = rememberSaveable(order.id) { mutableStateOf<String?>(null) }
    var form by formState
    // 选中的零件 id：非 null 时弹出零件详情
    val partState = remember { mutableStateOf<String?>(null) }
    var part by partState
    // 有值即显示证据查看器
    val evidenceState = remember { mutableStateOf<RepairAttachment?>(null) }
    var evidence by evidenceState
    // 状态变更反馈：有值即弹窗提示
    var notice by remember { mutableStateOf<String?>(null) }
    // Worked example of the focus choice below: with focusTime "09:30" and batches A then B
    // (groupBy keeps first-appearance order) whose details both contain it, B is seeded. With no
    // match, the id of the last visit in list order whose ticketId is this order is used, then the
    // last batch key. With none of these the seed is null and no batch starts expanded.
    val events = orderEvents(order, visits)
    val attachments = orderAttachments(order, visits)
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // 按 batchId 分组，忽略无批次的事件
    val batches = events.filter { it.batchId != null }.groupBy { it.batchId!! }
    // 聚焦批次：优先取细节含 focusTime 的最后一个批次，其次本单最近一次到场，
    // 最后退回最后一个批次
    val focusKey = batches.entries
        .lastOrNull { (_, es) -> focusTime != null && es.any { it.detail.contains(focusTime) } }
        ?.key
        ?: visits.lastOrNull { it.ticketId == order.id }?.id
        ?: batches.keys.lastOrNull()
    // rememberSaveable 跨旋转保留，种子仅首次有效
    val focusState = rememberSaveable(order.id) { mutableStateOf(focusKey) }
    var focus by focusState
    // 0 is the workflow timeline, 1 the part requests and 2 the attachments, matching the chip
    // order in RepairSectionTabs and the when in RepairDetailBody.
    val tab = rememberSaveable(order.id) { mutableStateOf(0) }
    // 工单表单：提交成功（返回 null）才关闭，失败保留当前内容

    if (form != null) {
        // 本单最近一次到场
        val postponeVisit = visits
            .filter { it.ticketId == order.id }
            .maxByOrNull { it.entry.time }
            ?.id
        // The code is the string written by the footer or the empty-parts button, "part" or
        // "supplement". postponeVisitId takes the latest visit by entry time, whereas the focus
        // seed takes the last visit in list order. onClose drops the form without a notice.
        WorkerForm(
            code = form!!,
            order = order,
            postponeVisitId = postponeVisit,
            onClose = { form = null },
            actor = actor,
            onUpdate = {
                onUpdate(it)
                    .also { result ->
                        if (result == null) {
                            // A non-null result is handed back to WorkerForm unchanged and leaves
                            // form set, so the form stays open with its input.
                            form = null
                            // Set together with form = null, so the next composition passes the
                            // early return and shows this text in the AlertDialog at the end.
                            notice = if (order.remote) "已提交并同步后台。" else "已保存在本机，尚未同步后台。"
                        }
                    }
            },
        )
        // While the form is open, nothing below composes: no BackHandler, scaffold, part sheet or
        // notice dialog.
        return
    }

    // 证据查看器盖住整个详情；此 return 置于全部状态声明之后
    evidence?.let {
        // EvidenceViewer registers its own BackHandler. Returning before this screen's handler
        // means back only clears evidence and brings the detail back.
        EvidenceViewer(
            it,
            { evidence = null },
        )
        return
    }

    // 系统返回键交给 onBack
    BackHandler(onBack = onBack)

    // The footer and body get the same formState, so either one's buttons open the form through
    // the branch above.
    Scaffold(
        topBar = { RepairDetailTopBar(onBack = onBack) },
        bottomBar = {
            RepairDetailFooter(
                order = order,
                canOperate = canAct,
                currentUser = actor,
                form = formState,
                canEnter = canEnter,
                isLeaving = activeForOrder,
                onSecondary = onManage,
                onEnter = onPunch,
                onProcess = onHandled,
            )
        },
    ) { padding ->
        // The focused batch is the one shown expanded; the part and evidence states open their
        // dialogs below.
        RepairDetailBody(
            listState = listState,
            bannerNote = contextLabel,
            order = order,
            visits = visits,
            partNames = order.parts.map { it.name },
            attachments = attachments,
            tab = tab,
            timelineNote = focusTime,
            timelineExpanded = focusState,
            // The panel shows the order's status and the header its sync state; no other status or
            // sync note is worded anywhere, so both notes stay empty.
            statusNote = null,
            events = events,
            scope = coroutineScope,
            // Nothing in the body reads names by timeline item (each event row shows its own actor),
            // and the detail is handed no employees.
            userNames = emptyMap(),
            canAddPart = canAct,
            syncNote = null,
            form = formState,
            partSelection = partState,
            attachmentSelection = evidenceState,
            padding = padding,
        )
    }

    // If the selected id matches no part request, nothing is shown and part keeps its value until
    // it is changed elsewhere.
    part?.let { pid ->
        order.parts.firstOrNull { it.id == pid }?.let {
            // The sheet lists only events whose partId equals the selected id. A preview sets
            // evidence and clears part, so the viewer replaces the sheet and closing the viewer
            // returns to the plain detail.
            PartDetail(
                request = it,
                list = events.filter { e -> e.partId == pid },
                onDismiss = { part = null },
                onPreview = { a -> a.path?.let { evidence = a; part = null } },
            )
        }
    }

    // Dismissing by tapping outside or by the confirm button both clear notice, which removes the
    // dialog.
    notice?.let { msg ->
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { noticeConfirmButton { notice = null } },
            text = { noticeText(message = msg) },
        )
    }
}

@Composable
private fun noticeConfirmButton(onClick: () -> Unit) {
    TextButton(onClick = onClick, content = ComposableSingletonsRepairDetail.noticeConfirmText)
}

@Composable
private fun noticeText(message: String) {
    Text(message)
}

// Scrollable body of the RepairDetail screen: the repair header, the action panel, the status
// and tab rows, then the selected tab's timeline, parts list or attachments grouped by category.
@Composable
fun RepairDetailBody(
    listState: LazyListState,
    bannerNote: String?,
    order: RepairOrder,
    visits: List<PunchVisit>,
    partNames: List<String>,
    attachments: List<RepairAttachment>,
    tab: MutableState<Int>,
    timelineNote: String?,
    timelineExpanded: MutableState<String?>,
    statusNote: String?,
    events: List<RepairEvent>,
    scope: CoroutineScope,
    userNames: Map<String, String>,
    canAddPart: Boolean,
    syncNote: String?,
    form: MutableState<String?>,
    partSelection: MutableState<String?>,
    attachmentSelection: MutableState<RepairAttachment?>,
    padding: PaddingValues,
) {
    // Caches the list-building lambda and rebuilds it only when one of the listed keys changes.
    // tab's current value is read inside the lambda when LazyColumn runs it, not when it is
    // cached.
    val listContent: LazyListScope.() -> Unit = remember(
        bannerNote, order, visits, events, attachments, tab, timelineNote, timelineExpanded,
        statusNote, partNames, scope, listState, userNames, canAddPart,
        syncNote, form,
    ) {
        {
            // The header item: optional banner, project and elevator title, issue line, number and
            // assignee, then the sync line.
            item {
                if (bannerNote != null) {
                    Text(bannerNote, color = beonTeal, style = MaterialTheme.typography.labelLarge)
                }
                Text(
                    "${order.project.name} · ${order.elevator}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The suggested assignee appears only while no assignee id is set and a suggestion
                // exists.
                if (order.assigneeId.isBlank() && order.suggestedAssignee.isNotBlank()) {
                    Text(
                        "建议负责人：${order.suggestedAssignee}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(order.issue, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${order.number} · 负责：${order.assignee}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // remote is tested first, so a demo order that is also remote shows the synced
                // wording.
                Text(
                    when {
                        order.remote -> "已同步后台 · 处理记录持续留痕"
                        order.demo -> "演示工单 / 照片为复用素材；新增资料本机保存。"
                        else -> "本机工单，尚未同步后台。"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            item {
                Surface(shape = RoundedCornerShape(12.dp), color = beonTealSoft) {
                    RepairDetailPanelContent(order, partNames)
                }
            }
            item {
                Surface(shape = RoundedCornerShape(12.dp), color = beonTealSoft) { RepairStatusPanel(order, visits) }
            }
            item {
                RepairSectionTabs(order, attachments, tab)
            }
            // Items added after the four fixed rows depend on the tab: 0 adds the timeline header
            // and one row per timeline item, 1 the parts, 2 the attachment groups.
            when (tab.get()) {
                0 -> {
                    item {
                        TimelineHeader(
                            order, timelineNote, timelineExpanded,
                            statusNote, events, scope, listState,
                        )
                    }
                    // Rows are keyed by TimelineItem.id, so single events keep their event id and
                    // batches use the "batch-" prefixed id.
                    val timeline = timelineItems(events)
                    items(
                        count = timeline.size,
                        key = RepairDetailItemKey({ it.id }, timeline),
                        contentType = RepairDetailItemContentType({ it.batchId == null }, timeline),
                    ) { index ->
                        RepairDetailItemContent(
                            timeline, events.filter { it.batchId != null }.groupBy { it.batchId },
                            timelineExpanded, partSelection, attachmentSelection,
                        )(this, index)
                    }
                }
                // The intro item always comes first. The empty-state item is added only with no
                // part requests, and then the items call below adds nothing.
                1 -> {
                    item(content = ComposableSingletonsRepairDetail.partsIntroItem)
                    if (order.parts.isEmpty()) {
                        item {
                            EmptyPartsItem(canAddPart, order, syncNote, form)
                        }
                    }
                    // Keyed by part request id so each card keeps its identity when the list
                    // changes.
                    items(
                        count = order.parts.size,
                        key = { order.parts[it].id },
                    ) { index ->
                        RepairDetailPartItemContent(order.parts, partSelection)(this, index)
                    }
                }
                2 -> {
                    if (attachments.isEmpty()) {
                        item(content = ComposableSingletonsRepairDetail.noAttachmentsItem)
                    }
                    // groupBy keeps categories in the order they first appear in attachments. Each
                    // group is a header item followed by one keyed tile per file.
                    attachments.groupBy { it.category }.forEach { (category, files) ->
                        item {
                            AttachmentGroupHeader(category, files)
                        }
                        items(
                            items = files,
                            key = { it.id },
                        ) { item ->
                            RepairAttachmentTile(item) {
                                // Writing the selection makes RepairDetail take its evidence
                                // branch and show the full-screen viewer.
                                attachmentSelection.value = item
                            }
                        }
                    }
                }
            }
        }
    }
    // TimelineHeader scrolls this same listState, so its item indexes count the rows built above.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = listContent,
    )
}

// Fault status, on-site status and the tasks still waiting on someone.
@Composable
private fun RepairStatusPanel(order: RepairOrder, records: List<PunchVisit>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("故障：${order.faultStatus}", color = beonTealDark, fontWeight = FontWeight.Bold)
        Text("现场：${displayWorkStatus(order, records)}", color = beonTealDark)
        Text("当前待处理", color = beonTealDark, style = MaterialTheme.typography.labelLarge)
        displayTasks(order, records).forEach { task ->
            Text(
                "${task.owner}（${task.role}）：${task.action}",
                color = beonTealDark,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (displayTasks(order, records).isEmpty()) {
            Text("暂无待处理事项", color = beonTealDark)
        }
    }
}

// Manager opinion, with a placeholder while none has been given.
@Composable
private fun ManagerOpinionItem(order: RepairOrder) {
    Text("经理处理意见", fontWeight = FontWeight.Bold)
    Text(
        order.managerOpinion.ifBlank { "等待经理确认处理意见。" },
        style = MaterialTheme.typography.bodyMedium
    )
}

// Chips that switch between the workflow, parts and attachments sections.
@Composable
private fun RepairSectionTabs(
    order: RepairOrder,
    attachments: List<RepairAttachment>,
    selectedTab: MutableState<Int>
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chip index is the tab value. For example, an order with 2 parts and 3 attachments shows
        // "工作流", "配件 2" and "附件 3".
        listOf("工作流", "配件 ${order.parts.size}", "附件 ${attachments.size}").forEachIndexed { index, label ->
            FilterChip(
                selected = selectedTab.value == index,
                onClick = { selectedTab.value = index },
                label = { Text(label) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Source, reporter and report time; the link button shows only when a linked record exists.
@Composable
private fun RepairSourceInfo(
    order: RepairOrder,
    linkedRecord: String?,
    onOpenLinked: () -> Unit,
    linkLabel: @Composable RowScope.() -> Unit
) {
    Text("报修来源：${order.source}", style = MaterialTheme.typography.bodySmall)
    Text("报修人：${order.reporter} · 录入人：${order.recordedBy}", style = MaterialTheme.typography.bodySmall)
    Text("报修时间：${punchTime(order.reportedAt)}", style = MaterialTheme.typography.bodySmall)
    if (linkedRecord != null) {
        TextButton(onClick = onOpenLinked, content = linkLabel)
    }
}

/**
 * One timeline row: a single event with a null batchId, or all events of one batch in their input
 * order.
 */
data class TimelineItem(
    val id: String,
    val batchId: String?,
    val events: List<RepairEvent>,
)

// Events sharing a batch id become one timeline item; the rest stay single. Items are ordered by their first event's time.
private fun timelineItems(events: List<RepairEvent>): List<TimelineItem> {
    /**
     * The non-null assertion holds because the filter keeps only events that have a batch id.
     */
    val batches = events.filter { it.batchId != null }.groupBy { it.batchId!! }
    val singles = events.filter { it.batchId == null }
        .map { TimelineItem(it.id, null, listOf(it)) }
    /**
     * The "batch-" prefix keeps a batch's row key apart from the single events' ids, which are
     * used unchanged.
     */
    val grouped = batches.map { (batchId, batchEvents) ->
        TimelineItem("batch-$batchId", batchId, batchEvents)
    }
    /**
     * Sorts by each item's first event, not by its earliest one. For example, e1 (time 3, no
     * batch), then e2 (time 1) and e3 (time 5) in batch A, gives [batch-A, e1]; sortedBy keeps
     * equal times in input order.
     */
    return (singles + grouped).sortedBy { it.events.first().time }
}

// The event row: its time, actor and role line, title, detail,
// reason and result texts, the attachment strip and the optional part button.
@Composable
internal fun EventRow(event: RepairEvent, onPart: ((String) -> Unit)?, onPreview: (RepairAttachment) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The timeline uses a short month-day format, while the viewer caption and tiles use
        // punchTime's default.
        Text(
            "${punchTime(event.time, "MM-dd HH:mm")} · ${event.actor} / ${event.role}",
            color = BeonTeal,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(event.title, fontWeight = FontWeight.Bold)
        Text(event.detail, style = MaterialTheme.typography.bodyMedium)
        if (event.reason.isNotBlank()) Text("判断 / 原因：${event.reason}", style = MaterialTheme.typography.bodySmall)
        if (event.result.isNotBlank()) Text("处理结果：${event.result}", style = MaterialTheme.typography.bodySmall)
        // The strip scrolls sideways, and each 96 dp tile hands its attachment to onPreview when
        // tapped.
        if (event.attachments.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                event.attachments.forEach { attachment ->
                    Column(
                        modifier = Modifier.width(96.dp).clickable { onPreview(attachment) },
                        verticalArrangement = Arrangement.Top,
                    ) {
                        EvidenceImage(attachment.path, modifier = Modifier.size(96.dp))
                        Text(attachment.title, style = MaterialTheme.typography.labelSmall)
                        if (attachment.demo) Text("演示素材", color = BeonOrange, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // A null onPart hides the part button. PartDetail passes null so its own rows never reopen
        // a part.
        if (onPart != null) {
            event.partId?.let { partId ->
                TextButton(onClick = { onPart(partId) }) { Text("查看备件") }
            }
        }
        HorizontalDivider()
    }
}

@Composable
private fun PartDetail(
    request: PartRequest,
    list: List<RepairEvent>,
    onDismiss: () -> Unit,
    onPreview: (RepairAttachment) -> Unit
) {
    // Skipping the partial state opens the sheet fully, and its list takes 90% of the screen
    // height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text("配件申请", style = MaterialTheme.typography.titleLarge)
                Text(request.number)
                Text("${request.name} · ${request.quantity} 件", fontWeight = FontWeight.Bold)
                Text("型号：${request.model.ifBlank { "待经理确认" }}")
                Text("需求原因：${request.purpose}")
                Text("${request.status} · 待 ${request.owner}", color = beonTeal)
                Text(request.nextAction)
                Text("经理分类：${request.classification ?: "待审核"} · 当前版本 ${request.revision}")
                Text("工人查看需求和进度，定价与审批由对应管理角色处理。", style = MaterialTheme.typography.bodySmall)
            }
            items(list, key = { it.id }) { event -> EventRow(event, null, onPreview) }
            item {
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}

// Paths prefixed with "remote:" are loaded from the server, "asset:" paths are decoded
// off the main thread, anything else is treated as a local punch photo.
@Composable
fun EvidenceImage(path: String, modifier: Modifier = Modifier) {
    // The id after the prefix goes to RemoteEvidenceImage. For example, "remote:abc" loads "abc".
    if (path.startsWith("remote:")) {
        RemoteEvidenceImage(id = path.removePrefix("remote:"), modifier = modifier)
        return
    }
    // Any path without a known prefix falls through to PunchThumbnail as is.
    if (!path.startsWith("asset:")) {
        PunchThumbnail(path = path, modifier = modifier)
        return
    }
    val context = LocalContext.current
    // Keyed by path, so a new path resets to null and shows the loading text until its decode
    // finishes.
    var bitmap by remember(path) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(path) {
        // Decoding runs on the IO dispatcher and the result is written back in the effect. A null
        // result from a failed read leaves the loading text in place.
        bitmap = withContext(Dispatchers.IO) { loadEvidenceBitmap(context, path) }
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "附件照片",
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } ?: Box(modifier, contentAlignment = Alignment.Center) { Text("图片加载中") }
}

/** Decodes an "asset:" photo from the APK's assets; null when it cannot be read. */
private fun loadEvidenceBitmap(context: Context, path: String): Bitmap? =
    runCatching { context.assets.open(path.removePrefix("asset:")).use { BitmapFactory.decodeStream(it) } }.getOrNull()

@Composable
private fun EvidenceViewer(attachment: RepairAttachment, onBack: () -> Unit) {
    // Zoom and pan are remembered per attachment id, so a different attachment starts at scale 1
    // and no offset.
    val scale = remember(attachment.id) { mutableFloatStateOf(1f) }
    val offset = remember(attachment.id) { mutableStateOf(Offset.Zero) }
    // Back returns to RepairDetail, which clears evidence.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(attachment.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("⌂")
                    }
                },
            )
        },
    ) { padding ->
        evidenceViewerContent(attachment, scale, offset, padding)
    }
}

// The evidence viewer's padded content: a column with a zoomable, draggable
// evidence image, a reset button, and the attachment's caption.
// Members used here and declared below in this file:
//   fun EvidenceImage(s: String, modifier: Modifier)
//   fun evidenceScale(state: MutableFloatState): Float
//   fun evidenceOffset(state: MutableState<Offset>): Long
//   fun setEvidenceOffset(state: MutableState<Offset>, l: Long)
//   fun setEvidenceScale(state: MutableFloatState, f: Float)
@Composable
private fun evidenceViewerContent(attachment: RepairAttachment, scale: MutableFloatState, offset: MutableState<Offset>, padding: PaddingValues) {
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The box takes all height left over by the button and captions, and clipToBounds keeps
        // the zoomed image inside it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .pointerInput(attachment.id) {
                    // Keyed by attachment id so the detector restarts with the matching state
                    // holders.
                    detectTransformGestures { _, pan, zoom, _ ->
                        setEvidenceScale(scale, evidenceScale(scale) * zoom)
                        // Each gesture event multiplies the scale by its zoom factor and adds its
                        // pan to the offset, and nothing clamps either. For example, pinches of
                        // 1.5 and then 2.0 give scale 3.0.
                        setEvidenceOffset(offset, (Offset(evidenceOffset(offset)) + pan).packedValue)
                    }
                }
        ) {
            // The transform is applied in the graphics layer, so gestures only change drawing and
            // leave layout unchanged.
            EvidenceImage(
                attachment.path,
                modifier = Modifier.fillMaxSize().graphicsLayer { applyEvidenceTransform(scale, offset) },
            )
        }
        // Puts scale back to 1 and offset to zero.
        TextButton({ resetEvidenceView(scale, offset) }) { Text("复位") }
        Text("${punchTime(attachment.time)} · ${attachment.actor}")
        Text(attachment.category)
        if (attachment.demo) {
            Text("复用演示素材，图片内的时间、项目和签字不代表本工单。", color = beonOrange, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun GraphicsLayerScope.applyEvidenceTransform(scale: MutableFloatState, offset: MutableState<Offset>) {
    // Offset packs x's float bits in the high 32 bits and y's in the low 32. Shifting and masking
    // take them apart again, so a pan of (12f, -4f) gives translationX 12 and translationY -4.
    val offsetX = evidenceOffset(offset) shr 32
    val offsetY = (evidenceOffset(offset) and 4294967295).toInt()
    // The same factor on both axes keeps the aspect ratio, scaling about the layer's default
    // center origin.
    scaleX = evidenceScale(scale)
    scaleY = evidenceScale(scale)
    translationX = Float.fromBits(offsetX.toInt())
    translationY = Float.fromBits(offsetY.toInt())
    clip = true
}

private fun evidenceScale(state: MutableFloatState): Float = state.floatValue

private fun setEvidenceScale(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

/** The offset as Compose's packed Offset, as the gesture and transform code reads it. */
private fun evidenceOffset(state: MutableState<Offset>): Long = state.value.packedValue

/**
 * Rebuilds an Offset from its packed form, as produced by evidenceOffset or Offset.packedValue.
 */
private fun setEvidenceOffset(state: MutableState<Offset>, l: Long) {
    state.value = Offset(l)
}

private fun resetEvidenceView(scale: MutableFloatState, offset: MutableState<Offset>) {
    setEvidenceScale(scale, 1f)
    setEvidenceOffset(offset, Offset.Zero.packedValue)
}

/**
 * These holders use remember without keys: each call site keeps its value across recomposition,
 * but not across rotation as rememberSaveable would. newStringStateOf uses its argument only on
 * first composition.
 */
@Composable
internal fun newIntState() = remember { mutableStateOf(0) }
private fun MutableState<Int>.get(): Int = value
private fun MutableState<Int>.set(value: Int) { this.value = value }

@Composable
internal fun newStringState() = remember { mutableStateOf<String?>(null) }
private fun MutableState<String?>.get(): String? = value
private fun MutableState<String?>.set(value: String?) { this.value = value }
@Composable
internal fun newStringStateOf(value: String?) = remember { mutableStateOf(value) }

private fun MutableState<RepairAttachment?>.get(): RepairAttachment? = value
private fun MutableState<String?>.clear() { value = null }
/**
 * Both clear extensions take a MutableState and return Unit, so on the JVM they would share one
 * signature. The JvmName gives this one a distinct name.
 */
@JvmName("clearAttachment")
private fun MutableState<RepairAttachment?>.clear() { value = null }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RepairDetailTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text("工单详情", fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    )
}

@Composable
private fun RepairDetailFooter(
    order: RepairOrder,
    canOperate: Boolean,
    currentUser: String?,
    form: MutableState<String?>,
    canEnter: Boolean,
    isLeaving: Boolean,
    onSecondary: (() -> Unit)?,
    onEnter: () -> Unit,
    onProcess: (() -> Unit)?,
) {
    // Shadowed bar padded above the navigation bar, stacking feedback, completion and work actions
    // as their conditions allow.
    Surface(shadowElevation = 4.dp) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            if (onSecondary != null) {
                TextButton(
                    onClick = onSecondary,
                ) {
                    Icon(Icons.Default.Report, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("问题反馈")
                }
            }

            // The completion button needs both a handler and the exact status "processing".
            if (onProcess != null && order.status == "processing") {
                Button(
                    onClick = onProcess,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("现场处理完成")
                }
            }

            // Acting needs permission, a remote order or one whose assignee name equals
            // currentUser, and a fault not yet confirmed solved. For example, a local order
            // assigned to someone else shows only the waiting text even when canOperate is true.
            if (canOperate && (order.remote || order.assignee == currentUser) && order.faultStatus != "已确认解决") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Enabled while the worker may enter, or while already on site for this order,
                    // so leaving can still be recorded.
                    Button(
                        onClick = onEnter,
                        modifier = Modifier.weight(1f),
                        enabled = canEnter || isLeaving,
                    ) {
                        Text(if (isLeaving) "离场记录" else "入场处理")
                    }
                    // Setting the code opens WorkerForm in RepairDetail with "part". The
                    // supplement button below does the same with "supplement".
                    OutlinedButton(
                        onClick = { form.set("part") },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Default.Inventory, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("待补充：配件")
                    }
                }
                TextButton(
                    onClick = { form.set("supplement") },
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Icon(Icons.Default.PlaylistAdd, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("补充说明")
                }
            } else {
                Text(
                    "等待工程经理安排，当前可查看工单资料。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// The order's source, reporter and report time, the manager's opinion and the parts asked for.
@Composable
private fun RepairDetailPanelContent(order: RepairOrder, partNames: List<String>) {
    // Source details, manager opinion and, when any exist, the requested part names joined in one
    // line.
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A RepairOrder names no linked record, so the link button stays hidden.
        RepairSourceInfo(order, null, {}, {})
        ManagerOpinionItem(order)
        if (partNames.isNotEmpty()) Text("配件：${partNames.joinToString("、")}", style = MaterialTheme.typography.bodySmall)
    }
}

// Opened from a visit or a time, the header offers to scroll to the batch that was focused.
@Composable
private fun TimelineHeader(
    order: RepairOrder,
    timelineNote: String?,
    timelineExpanded: MutableState<String?>,
    statusNote: String?,
    events: List<RepairEvent>,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    statusNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    val batchId = timelineExpanded.value
    // Shown only when the screen was opened with a focus time and a batch is expanded. For
    // example, if that batch is third in the timeline (index 2), the list scrolls to item 7. A
    // batch not found counts as index 0, the first timeline row.
    if (timelineNote != null && batchId != null) {
        // Five rows stand above the timeline: header, panel, status, tabs and this one.
        TextButton(
            onClick = { scope.launch { listState.animateScrollToItem(5 + timelineItems(events).indexOfFirst { it.batchId == batchId }.coerceAtLeast(0)) } },
            content = ComposableSingletonsRepairDetail.showFocusedBatchText,
        )
    }
}

// With no part requests yet, a worker who may act asks for one here.
@Composable
private fun EmptyPartsItem(canAddPart: Boolean, order: RepairOrder, syncNote: String?, form: MutableState<String?>) {
    syncNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // Same rule as the footer's part button apart from the assignee check: permission and a fault
    // not confirmed solved.
    if (canAddPart && order.faultStatus != "已确认解决") {
        OutlinedButton(onClick = { form.value = "part" }, content = ComposableSingletonsRepairDetail.requestPartText)
    }
}

@Composable
private fun AttachmentGroupHeader(category: String, files: List<RepairAttachment>) {
    Text("$category · ${files.size}", fontWeight = FontWeight.Bold)
}

@Composable
private fun RepairAttachmentTile(item: RepairAttachment, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 72 dp thumbnail through the same prefix rules as every other evidence image.
        EvidenceImage(item.path, modifier = Modifier.size(72.dp))
        Column {
            Text(item.title)
            Text("${punchTime(item.time)} · ${item.actor}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

// The timeline rows' actions: select a part, preview an attachment, open or close a batch.
internal fun selectPartAction(selectedPart: MutableState<String?>): (String) -> Unit = { selectedPart.value = it }

/**
 * Setting preview makes RepairDetail show the viewer. selectPartAction's id makes it open the part
 * sheet.
 */
internal fun previewAction(preview: MutableState<RepairAttachment?>): (RepairAttachment) -> Unit = { preview.value = it }

/**
 * Only one batch id is stored, so at most one batch is expanded. With "B1" expanded, tapping B1
 * stores null and tapping B2 stores "B2", which collapses B1.
 */
internal fun toggleBatchAction(batchIsExpanded: Boolean, item: TimelineItem, expanded: MutableState<String?>): () -> Unit =
    { expanded.value = if (batchIsExpanded) null else item.batchId }

// One numbered on-site batch: its events when expanded, else only its last step.
internal fun batchCardContent(
    events: List<RepairEvent>,
    batchIsExpanded: Boolean,
    workNumber: Int,
    selectedPart: MutableState<String?>,
    preview: MutableState<RepairAttachment?>,
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // workNumber comes from the caller, and the count is the number of events in this batch.
        Text("第${workNumber}次处理 · ${events.size} 条记录", fontWeight = FontWeight.Bold)
        // Collapsed cards show only the last event. Batch lists come from groupBy, so they are
        // never empty.
        if (batchIsExpanded) events.forEach { EventRow(it, selectPartAction(selectedPart), previewAction(preview)) }
        else Text("${punchTime(events.last().time, "MM-dd HH:mm")} · ${events.last().title}", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Stores the request's id, which RepairDetail matches against order.parts to open PartDetail.
 */
internal fun partSelectAction(request: PartRequest, selectedPart: MutableState<String?>): () -> Unit = { selectedPart.value = request.id }

internal fun partCardContent(request: PartRequest): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Number, name with quantity, then status and current owner, all from the request as it
        // stands.
        Text(request.number, style = MaterialTheme.typography.labelMedium)
        Text("${request.name} · ${request.quantity} 件", fontWeight = FontWeight.Bold)
        Text("${request.status} · 待 ${request.owner}", color = beonTeal, style = MaterialTheme.typography.bodySmall)
    }
}

package com.weltabex.oa.repair

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.weltabex.oa.punch.PunchVisit

/**
 * Shows one full screen at a time: the worker form first, then the evidence viewer, otherwise the
 * detail with part and notice dialogs on top.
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
    var form by rememberSaveable(order.id) { mutableStateOf<String?>(null) }
    // 选中的零件 id：非 null 时弹出零件详情
    var part by remember { mutableStateOf<String?>(null) }
    // 有值即显示证据查看器
    var evidence by remember { mutableStateOf<RepairAttachment?>(null) }
    // 状态变更反馈：有值即弹窗提示
    var notice by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from order and visits.
    val events = orderEvents(order, visits)
    val attachments = orderAttachments(order, visits)
    // Kept above the early returns, so the scroll position survives while the form or viewer
    // covers the screen.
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
    var focus by rememberSaveable(order.id) { mutableStateOf(focusKey) }
    // 工单表单：提交成功（返回 null）才关闭，失败保留当前内容

    if (form != null) {
        // 本单最近一次到场
        val postponeVisit = visits
            .filter { it.ticketId == order.id }
            .maxByOrNull { it.entry.time }
            ?.id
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
                            // Only a null result closes the form and sets a notice; a non-null
                            // result leaves the form open with its input.
                            form = null
                            // The wording follows order.remote as it was when this form was
                            // composed.
                            notice = if (order.remote) "已提交并同步后台。" else "已保存在本机，尚未同步后台。"
                        }
                    }
            },
        )
        // Returning here also skips the BackHandler below, so system back is not routed to onBack
        // while the form is open.
        return
    }

    // 证据查看器盖住整个详情；此 return 置于全部状态声明之后
    evidence?.let {
        EvidenceViewer(
            it,
            { evidence = null },
        )
        return
    }

    // 系统返回键交给 onBack
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = { repairTopBar(onBack = onBack) },
        bottomBar = {
            repairBottomBar(
                order = order,
                canEnter = canEnter,
                activeForOrder = activeForOrder,
                onPunch = onPunch,
                canAct = canAct,

                onManage = onManage,

                onHandled = onHandled, actor = actor,

                onFormChange = { form = it },
            )
        },
    ) { padding ->
        repairContent(
            padding = padding,
            listState = listState,
            contextLabel = contextLabel,
            order = order,
            visits = visits,
            events = events,
            attachments = attachments,
            draft = draft,
            onDraft = { draft = it },
            focusTime = focusTime,
            focus = focus,
            onFocus = { focus = it },
            focusKey = focusKey,
            coroutineScope = coroutineScope,
            batches = batches,
            canAct = canAct,
            actor = actor,
            onFormChange = { form = it },
            onPart = { part = it },
            onEvidence = { evidence = it },
        )
    }

    // If no part has this id, nothing is shown, yet part stays set.
    part?.let { pid ->
        order.parts.firstOrNull { it.id == pid }?.let {
            // An attachment with no path is ignored; otherwise the part dialog closes so it does
            // not reappear when the viewer closes.
            PartDetail(
                part = it,
                related = events.filter { e -> e.partId == pid },
                onClose = { part = null },
                onOpen = { a -> a.path?.let { evidence = a; part = null } },
            )
        }
    }

    // Not shown while the form or viewer is open, because of the early returns above.
    notice?.let { msg ->
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { noticeConfirmButton { notice = null } },
            text = { noticeText(message = msg) },
        )
    }
}

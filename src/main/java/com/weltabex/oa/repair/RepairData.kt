/*
 * Builds repair work orders, merges on-site visit records into them, derives what the screen
 * shows, records new requests and moves orders to and from JSON. The three sample orders carry
 * timelines of events in which batchId groups the steps of one visit and partId points to a part
 * request. Visits are never stored inside an order: orderEvents, orderAttachments, displayTasks
 * and displayWorkStatus recompute from the visit list passed in, matching each visit's ticketId to
 * the order id. requestPart and supplement return changed copies, so callers must keep the
 * returned order. orderJson and orderFrom use the same keys, and nullable fields travel as JSON
 * null.
 */
package com.weltabex.oa.repair

import com.weltabex.oa.punch.PunchVisit
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns epoch milliseconds for the current local date shifted by offset days, at hour:minute
 * with seconds and milliseconds cleared. For example, repairDay(-2, 8, 20) is 08:20 two days
 * before the call, in the default time zone. Sample times are therefore relative to when they are
 * built, not fixed.
 */
fun repairDay(offset: Int, hour: Int, minute: Int = 0): Long =
    Calendar.getInstance().apply {
        // The day shift comes before the time fields are set, and adding to DAY_OF_YEAR rolls into
        // the previous month or year when needed.
        add(Calendar.DAY_OF_YEAR, offset)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/**
 * Makes a demo attachment whose path points at the signed-form asset when signed is true and at
 * the site asset otherwise. Its id is left to the RepairAttachment default.
 */
private fun image(title: String, signed: Boolean, time: Long, category: String, actor: String) =
    RepairAttachment(
        title = title, path = "asset:demo/${if (signed) "signed-repair.jpg" else "site.jpg"}",
        category = category, time = time, actor = actor, demo = true
    )

/**
 * Every event time comes from repairDay, so the timelines stay relative to today. Event ids are
 * prefixed with the order's number, which keeps the id tie-break in orderEvents deterministic.
 */
fun sampleRepairs(): List<RepairOrder> {
    // The part is built once so that several events can point to it through first.id. Its revision
    // of 2 agrees with the resubmission event in the timeline.
    val first = PartRequest(
        "part-006", "PJ-DEMO-006", "门机控制板", "按电梯铭牌匹配", 1,
        "原控制板间歇故障，需更换后试运行", "待到货", "陈会计", "确认采购到货，通知张伟领用安装",
        "收费件", revision = 2
    )
    // The orders cover three states: one waiting for a part across two visit batches, one with a
    // check and a follow-up on the same order, and one still waiting for dispatch.
    return listOf(
        RepairOrder(
            id = "WX-DEMO-006", projectId = "demo-xiexin", elevator = "3-1",
            issue = "门机异响，偶发开关门中断", reporter = "张主管 · 物业", recordedBy = "李经理 · 代录",
            source = "物业报修", reportedAt = repairDay(-2, 8, 20), assignee = "张伟",
            managerOpinion = "先核对门机及控制板型号；更换控制板后进行连续开关门测试。现场处理结果提交后，由经理确认是否解决。",
            faultStatus = "临时恢复，待进一步处理", workStatus = "待配件复修",
            tasks = listOf(
                RepairTask("陈会计", "财务", "确认门机控制板到货", "part"),
                RepairTask("张伟", "工程师", "到货后按今日安排复修", "visit")
            ),
            parts = listOf(first),
            events = listOf(
                RepairEvent(
                    "006-report", repairDay(-2, 8, 20), "张主管", "物业", "提出故障",
                    "门机异响，开关门偶发中断。经理代录，保留原报修人和时间。",
                    attachments = listOf(image("报修现场", false, repairDay(-2, 8, 20), "报修照片", "张主管"))
                ),
                RepairEvent(
                    "006-dispatch", repairDay(-2, 8, 40), "李经理", "工程经理", "判断与派工",
                    "安排张伟到场检查；先排查机械卡阻，再核对控制板。"
                ),
                RepairEvent(
                    "006-entry", repairDay(-2, 9), "张伟", "工程师", "第一次入场",
                    "进入协信中心，关联本维修工单。", batchId = "demo-batch-1",
                    attachments = listOf(image("入场照片", false, repairDay(-2, 9), "入场打卡", "张伟"))
                ),
                RepairEvent(
                    "006-check", repairDay(-2, 9, 30), "张伟", "工程师", "检查与临时处理",
                    "紧固门机连接并清理导轨，记录控制板型号。", batchId = "demo-batch-1",
                    reason = "排除机械卡阻后仍有间歇中断，疑似控制板异常。",
                    result = "临时恢复运行，需申请控制板并再次验证。",
                    attachments = listOf(
                        image("故障检查", false, repairDay(-2, 9, 30), "现场处理", "张伟"),
                        image("型号铭牌", false, repairDay(-2, 9, 31), "现场处理", "张伟")
                    )
                ),
                RepairEvent(
                    "006-request", repairDay(-2, 10), "张伟", "工程师", "提交配件需求",
                    "申请门机控制板 1 件，提供铭牌照片，未填写价格或免费／收费分类。",
                    partId = first.id
                ),
                RepairEvent(
                    "006-exit", repairDay(-2, 10, 30), "张伟", "工程师", "第一次离场",
                    "结束本次现场处理；物业签字只确认本次处理，故障仍待复修。",
                    batchId = "demo-batch-1", result = "临时恢复，待配件。",
                    attachments = listOf(
                        image("物业签字单", true, repairDay(-2, 10, 25), "物业签字单", "张伟"),
                        image("离场照片", false, repairDay(-2, 10, 30), "离场打卡", "张伟")
                    )
                ),
                RepairEvent(
                    "006-reject", repairDay(-2, 11), "李经理", "工程经理", "配件申请退回",
                    "版本 1 保留；请核实电压与插头规格后重新提交。", partId = first.id,
                    reason = "型号资料不足，不能确定兼容性。"
                ),
                RepairEvent(
                    "006-resubmit", repairDay(-1, 8, 40), "张伟", "工程师", "补充后重新提交",
                    "版本 2：补齐铭牌与插头照片，原申请和退回理由保留。", partId = first.id,
                    attachments = listOf(image("补充型号照片", false, repairDay(-1, 8, 40), "配件照片", "张伟"))
                ),
                RepairEvent(
                    "006-review", repairDay(-1, 9), "李经理", "工程经理", "确认采购方案",
                    "修正为匹配控制板，确定采购内容、成本、链接、收费分类及对外报价；提交老板审批。",
                    partId = first.id
                ),
                RepairEvent(
                    "006-owner", repairDay(-1, 10), "王总", "老板", "批准收费件方案",
                    "批准经理提交的收费件方案，交财务采购。", partId = first.id
                ),
                RepairEvent(
                    "006-purchase", repairDay(-1, 11), "陈会计", "财务", "执行采购",
                    "已下单，尚未到货；采购不代表已领用或安装。", partId = first.id
                ),
                RepairEvent(
                    "006-plan", repairDay(0, 8), "李经理", "工程经理", "安排第二次处理",
                    "今日 14:00 安排复修，等待到货通知后执行。", batchId = "demo-batch-2",
                    partId = first.id, reason = "第一次临时处理未完全消除故障，需要配件更换。"
                )
            )
        ),
        RepairOrder(
            id = "WX-DEMO-014", projectId = "demo-guanyinqiao", elevator = "2-1",
            issue = "外呼按钮偶发无响应", reporter = "王主管 · 物业", recordedBy = "李经理 · 代录",
            source = "物业报修", reportedAt = repairDay(-1, 8), assignee = "张伟",
            managerOpinion = "检查接线与按钮触点；如需更换，提交型号、数量和照片。处理后观察运行并反馈。",
            faultStatus = "未确认解决", workStatus = "今日现场处理 / 回访",
            tasks = listOf(RepairTask("张伟", "工程师", "现场检查并记录处理结果", "visit")),
            events = listOf(
                RepairEvent(
                    "014-report", repairDay(-1, 8), "王主管", "物业", "提出故障",
                    "外呼按钮偶发无响应，上传现场照片。",
                    attachments = listOf(image("外呼面板", false, repairDay(-1, 8), "报修照片", "王主管"))
                ),
                RepairEvent(
                    "014-dispatch", repairDay(-1, 8, 30), "李经理", "工程经理",
                    "确认故障并派工", "安排张伟今天 10:30 检查，16:00 回访；两次安排属于同一张工单。"
                ),
                RepairEvent(
                    "014-plan", repairDay(0, 8), "李经理", "工程经理", "今日现场检查安排",
                    "10:30 检查接线和按钮触点，结果未确认前保持工单进行中。", batchId = "demo-014-check"
                ),
                RepairEvent(
                    "014-follow", repairDay(0, 8, 10), "张伟", "工程师", "今日回访安排",
                    "16:00 二次确认运行情况，不另建一张故障工单。", batchId = "demo-014-follow"
                )
            )
        ),
        RepairOrder(
            id = "WX-DEMO-018", projectId = "demo-xiexin", elevator = "3-货梯",
            issue = "维保发现门机异响", reporter = "张伟 · 工程师", recordedBy = "张伟",
            source = "维保发现故障", reportedAt = repairDay(0, 9), assignee = "张伟",
            managerOpinion = "核实异响位置并补充现场资料，尚未安排具体到场时间。",
            faultStatus = "未解决", workStatus = "待经理确认安排",
            tasks = listOf(RepairTask("李经理", "工程经理", "核实处理方案并安排时间", "dispatch")),
            events = listOf(
                RepairEvent(
                    "018-report", repairDay(0, 9), "张伟", "工程师", "维保转出维修需求",
                    "例行维保中发现门机异响，新建独立维修工单并记录来源。",
                    attachments = listOf(image("门机现场", false, repairDay(0, 9), "报修照片", "张伟"))
                )
            )
        )
    )
}

/**
 * Turns one punch visit into timeline events: an entry event always, plus an exit event only when
 * an exit was recorded. Both events use batchId = visit.id and ids derived from visit.id, so
 * rebuilding from the same visit gives the same ids.
 */
fun visitEvents(visit: PunchVisit): List<RepairEvent> = buildList {
    // The entry event's detail text is the entry watermark, and its single attachment is the entry
    // photo.
    add(
        RepairEvent(
            "${visit.id}-entry", visit.entry.time, visit.actor, "工程师", "入场打卡",
            visit.entry.watermark, batchId = visit.id,
            attachments = listOf(
                RepairAttachment("${visit.id}-entry-photo", "入场水印照片", visit.entry.path, "入场打卡", visit.entry.time, visit.actor)
            )
        )
    )
    // The exit attachments start with the exit photo, followed by each extra visit path. These get
    // an id from the zero-based index and a one-based title, so two paths give suffixes -signed-0
    // and -signed-1, titled 1 and 2. The visit's issue and result become the event's reason and
    // result.
    visit.exit?.let { exit ->
        add(
            RepairEvent(
                "${visit.id}-exit", exit.time, visit.actor, "工程师", "离场处理记录",
                "本次处理结束，未自动确认故障解决。电梯：${visit.elevators.joinToString("、")}",
                batchId = visit.id, reason = visit.issue, result = visit.result,
                attachments = listOf(
                    RepairAttachment("${visit.id}-exit-photo", "离场水印照片", exit.path, "离场打卡", exit.time, visit.actor)
                ) + visit.attachments.mapIndexed { index, path ->
                    RepairAttachment("${visit.id}-signed-$index", "单据附件 ${index + 1}", path, "物业签字单 / 单据", exit.time, visit.actor)
                }
            )
        )
    }
}

/**
 * Joins the stored events with events built from the visits for this order. They are sorted by
 * time ascending, and events with the same timestamp are ordered by id so the display order is
 * stable.
 */
fun orderEvents(order: RepairOrder, visits: List<PunchVisit>): List<RepairEvent> =
    (order.events + visits.filter { it.ticketId == order.id }.flatMap(::visitEvents))
        .sortedWith(compareBy<RepairEvent> { it.time }.thenBy { it.id })

/**
 * Gathers attachments from the merged timeline and from every part request. distinctBy keeps the
 * first attachment seen for each id, so one that requestPart placed on both the event and the part
 * appears once, taken from the event. The result is newest first.
 */
fun orderAttachments(order: RepairOrder, visits: List<PunchVisit>): List<RepairAttachment> =
    (
        orderEvents(order, visits).flatMap { it.attachments } + order.parts.flatMap { it.attachments }
        ).distinctBy { it.id }.sortedByDescending { it.time }

/**
 * Remote orders and orders with no matching visit show their stored tasks. Otherwise the visit
 * with the latest entry time decides.
 */
fun displayTasks(order: RepairOrder, visits: List<PunchVisit>): List<RepairTask> {
    if (order.remote) return order.tasks
    val latest = visits.filter { it.ticketId == order.id }.maxByOrNull { it.entry.time } ?: return order.tasks
    // While the latest visit has no exit, every task of kind visit is replaced by a single task
    // asking the assignee to record the work and leave. Tasks of other kinds are kept.
    if (latest.exit == null) return order.tasks.filterNot { it.kind == "visit" } +
        RepairTask(order.assignee, "工程师", "记录本次现场处理并离场", "visit")
    // Once the fault status equals the confirmed-resolved value, the stored tasks are shown
    // unchanged.
    if (order.faultStatus == "已确认解决") return order.tasks
    // After an exit without confirmed resolution, the visit tasks give way to a manager review
    // task, while part and dispatch tasks remain.
    return order.tasks.filterNot { it.kind == "visit" } +
        RepairTask("李经理", "工程经理", "核实最近一次现场结果，确认解决或安排继续处理", "review")
}

/**
 * Follows the same decision order as displayTasks, so the two functions must be changed together.
 * The three outcomes are on site, completed, and left the site awaiting the manager's check.
 */
fun displayWorkStatus(order: RepairOrder, visits: List<PunchVisit>): String {
    if (order.remote) return order.workStatus
    val latest = visits.filter { it.ticketId == order.id }.maxByOrNull { it.entry.time } ?: return order.workStatus
    if (latest.exit == null) return "正在现场处理"
    if (order.faultStatus == "已确认解决") return "处理完成"
    return "本次离场，待经理核实"
}

/**
 * Appends a new part request, the event that records it and a review task to a copy of the order.
 * The input order itself is not changed.
 */
fun requestPart(
    order: RepairOrder, name: String, model: String, quantity: Int, purpose: String,
    attachments: List<RepairAttachment>, batchId: String? = null, actor: String = "张伟"
): RepairOrder {
    // Throws IllegalArgumentException when name or purpose is blank or quantity is zero or
    // negative. A blank model is allowed.
    require(name.isNotBlank() && purpose.isNotBlank() && quantity > 0)
    // The random id feeds both the part id and its number.
    val id = UUID.randomUUID().toString()
    // The same timestamp is used for the event time and inside the part number.
    val now = System.currentTimeMillis()
    // The number joins the timestamp with the first four characters of the id. For example, now =
    // 1000 and an id starting ab12 give PJ-LOCAL-1000-ab12. Classification and revision keep their
    // defaults.
    val part = PartRequest(
        id = id, number = "PJ-LOCAL-${now}-${id.take(4)}",
        name = name.trim(), model = model.trim(), quantity = quantity, purpose = purpose.trim(),
        status = "待经理审核", owner = "李经理", nextAction = "确认采购内容和方案",
        attachments = attachments
    )
    // A blank model shows a placeholder in the detail text. partId ties the event to the new part
    // so the timeline can link them.
    val event = RepairEvent(
        time = now, actor = actor, role = "工程师", title = "提交配件需求",
        detail = "${part.name} $quantity 件，型号：${model.ifBlank { "待经理核实" }}。需求交工程经理审核。",
        batchId = batchId, partId = part.id, reason = purpose.trim(), attachments = attachments
    )
    // Each call adds one more review task of kind part, so several requests produce several tasks.
    return order.copy(
        events = order.events + event, parts = order.parts + part,
        tasks = order.tasks + RepairTask("李经理", "工程经理", "审核 ${part.number}", "part")
    )
}

/**
 * Adds one supplementary note event to a copy of the order.
 */
fun supplement(
    order: RepairOrder, content: String, reason: String, result: String,
    attachments: List<RepairAttachment>, batchId: String? = null, actor: String = "张伟"
): RepairOrder {
    // Only content must be non-blank. Reason and result are trimmed and may end up empty.
    require(content.isNotBlank())
    return order.copy(
        events = order.events + RepairEvent(
            time = System.currentTimeMillis(), actor = actor, role = "工程师", title = "补充处理资料",
            detail = content.trim(), batchId = batchId, reason = reason.trim(), result = result.trim(),
            attachments = attachments
        )
    )
}

/**
 * Builds a JSONArray from the list.
 */
private fun arr(values: List<Any?>) = JSONArray(values)

/**
 * Writes every attachment field, including the demo flag, so orderFrom can read them back.
 */
private fun attachmentsJson(attachments: List<RepairAttachment>) = arr(attachments.map {
    JSONObject().put("id", it.id).put("title", it.title).put("path", it.path)
        .put("category", it.category).put("time", it.time).put("actor", it.actor).put("demo", it.demo)
})

/**
 * Null batchId and partId are written as JSONObject.NULL so the key stays present, because
 * org.json's put with a null value removes the key.
 */
private fun eventJson(event: RepairEvent) = JSONObject()
    .put("id", event.id).put("time", event.time).put("actor", event.actor).put("role", event.role)
    .put("title", event.title).put("detail", event.detail)
    .put("batchId", event.batchId ?: JSONObject.NULL).put("partId", event.partId ?: JSONObject.NULL)
    .put("reason", event.reason).put("result", event.result).put("attachments", attachmentsJson(event.attachments))

/**
 * Classification is written as JSON null in the same way, and revision is always written.
 */
private fun partJson(part: PartRequest) = JSONObject()
    .put("id", part.id).put("number", part.number).put("name", part.name).put("model", part.model)
    .put("quantity", part.quantity).put("purpose", part.purpose).put("status", part.status)
    .put("owner", part.owner).put("nextAction", part.nextAction)
    .put("classification", part.classification ?: JSONObject.NULL).put("revision", part.revision)
    .put("attachments", attachmentsJson(part.attachments))

/**
 * Only the stored events are written. Events derived from visits are rebuilt by orderEvents each
 * time.
 */
internal fun orderJson(order: RepairOrder) = JSONObject()
    .put("id", order.id).put("projectId", order.projectId).put("elevator", order.elevator)
    .put("issue", order.issue).put("reporter", order.reporter).put("recordedBy", order.recordedBy)
    .put("source", order.source).put("reportedAt", order.reportedAt).put("assignee", order.assignee)
    .put("managerOpinion", order.managerOpinion).put("faultStatus", order.faultStatus)
    .put("workStatus", order.workStatus)
    .put("tasks", arr(order.tasks.map { JSONObject().put("owner", it.owner).put("role", it.role).put("action", it.action).put("kind", it.kind) }))
    .put("events", arr(order.events.map(::eventJson))).put("parts", arr(order.parts.map(::partJson)))
    .put("demo", order.demo)

/**
 * A missing or null array reads as an empty list. Each element must be an object, otherwise
 * getJSONObject throws JSONException.
 */
private fun <T> JSONArray?.readArray(read: (JSONObject) -> T): List<T> =
    this?.let { source -> (0 until source.length()).map { read(source.getJSONObject(it)) } }.orEmpty()

// JSON null and empty strings both read as absent.
private fun org.json.JSONObject.nullString(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * Every required string or number is read with get*, so a missing key throws JSONException.
 * Missing arrays become empty lists, and demo defaults to false.
 */
fun orderFrom(o: JSONObject) = RepairOrder(
    id = o.getString("id"), projectId = o.getString("projectId"), elevator = o.getString("elevator"),
    issue = o.getString("issue"), reporter = o.getString("reporter"), recordedBy = o.getString("recordedBy"),
    source = o.getString("source"), reportedAt = o.getLong("reportedAt"), assignee = o.getString("assignee"),
    managerOpinion = o.getString("managerOpinion"), faultStatus = o.getString("faultStatus"),
    workStatus = o.getString("workStatus"),
    tasks = o.optJSONArray("tasks").readArray {
        // All four task fields are required.
        RepairTask(it.getString("owner"), it.getString("role"), it.getString("action"), it.getString("kind"))
    },
    events = o.optJSONArray("events").readArray {
        // A missing reason or result reads as an empty string. batchId and partId read as null
        // whether they were written as JSON null or are empty.
        RepairEvent(
            it.getString("id"), it.getLong("time"), it.getString("actor"), it.getString("role"),
            it.getString("title"), it.getString("detail"), it.nullString("batchId"), it.nullString("partId"),
            it.optString("reason"), it.optString("result"),
            it.optJSONArray("attachments").readArray {
                // An attachment without a demo key reads as demo = false.
                RepairAttachment(
                    it.getString("id"), it.getString("title"), it.getString("path"),
                    it.getString("category"), it.getLong("time"), it.getString("actor"), it.optBoolean("demo")
                )
            }
        )
    },
    parts = o.optJSONArray("parts").readArray {
        // Revision falls back to 1 when absent, and a null or empty classification reads as null.
        PartRequest(
            it.getString("id"), it.getString("number"), it.getString("name"), it.getString("model"),
            it.getInt("quantity"), it.getString("purpose"), it.getString("status"), it.getString("owner"),
            it.getString("nextAction"), it.nullString("classification"), it.optInt("revision", 1),
            it.optJSONArray("attachments").readArray {
                // Part attachments are parsed exactly like event attachments.
                RepairAttachment(
                    it.getString("id"), it.getString("title"), it.getString("path"),
                    it.getString("category"), it.getLong("time"), it.getString("actor"), it.optBoolean("demo")
                )
            }
        )
    },
    demo = o.optBoolean("demo")
)

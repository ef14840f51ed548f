/*
 * Renders one punch visit as a card body: a header with the sync state, entry and exit times and a
 * normal or abnormal status. When the shared expanded id equals this visit's id, it also shows the
 * full detail, including linked repair sheets and photos. The caller owns every state holder: this
 * class reads expanded, refreshing, sheetError and currentSheets, and it writes only revision, by
 * incrementing it from the refresh button. Each sheet row prefers live data from currentSheets,
 * matched by id, and falls back to the reference stored on the visit. Opening a sheet's PDF or
 * signature photo is delegated to PunchHistoryOpenLivePdf and PunchHistoryOpenLive, which are both
 * handed sheetError.
 */
package com.weltabex.oa.punch

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weltabex.oa.repair.RepairSheet
import com.weltabex.oa.repair.SheetApi
import com.weltabex.oa.ui.theme.BeonOrange as beonOrange
import com.weltabex.oa.ui.theme.BeonTeal as beonTeal

internal class PunchHistoryCardContent(
    private val visit: PunchVisit,
    private val sheetApi: SheetApi?,
    private val visitApi: VisitApi,
    private val expanded: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val sheetError: MutableState<String?>,
    private val revision: MutableIntState,
    private val context: Context,
    private val currentSheets: MutableState<List<RepairSheet>>,
) {
    /**
     * Called as a composable function on the instance, so all shared state is read during
     * composition and a change to any of it recomposes this card.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${visit.project.name} · ${visit.workType}", style = MaterialTheme.typography.titleMedium)
            Text(
                if (visit.synced) "已同步后台" else "本机记录 · 待同步",
                style = MaterialTheme.typography.bodySmall,
            )
            // Entry shows the month and day, while exit shows only the hour and minute. A visit
            // with no exit yet shows the on-site label instead.
            val entry = visit.entry.time.punchTime("MM-dd HH:mm")
            val exit = visit.exit?.time?.punchTime("HH:mm") ?: "在场中"
            Text("入场 $entry  →  $exit")
            // A visit is abnormal if either punch is flagged. A missing exit counts as normal,
            // because null == true is false. The same test picks orange or teal on the next line.
            val status = if (visit.entry.abnormal || visit.exit?.abnormal == true) "含非正常打卡" else "正常打卡"
            Text(status, color = if (visit.entry.abnormal || visit.exit?.abnormal == true) beonOrange else beonTeal)

            // Because expanded holds a single visit id, at most one card shows its detail at a
            // time.
            if (expanded.value == visit.id) {
                visit.ticketId?.let { Text("关联维修工单：$it") }
                if (visit.elevators.isNotEmpty()) Text("电梯：${visit.elevators.joinToString("、")}")
                if (visit.issue.isNotBlank()) Text("故障：${visit.issue}")
                if (visit.result.isNotBlank()) Text("处理 / 工作内容：${visit.result}")
                if (visit.otherDescription.isNotBlank()) Text("入场说明：${visit.otherDescription}")
                if (visit.repairSheets.isNotEmpty()) {
                    Text("关联电子维修单", style = MaterialTheme.typography.titleMedium)
                    if (refreshing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    sheetError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The remembered lambda keeps onClick stable across recompositions. The button
                    // is disabled while refreshing or when sheetApi is null, so revision cannot be
                    // bumped in either case.
                    TextButton(onClick = remember { { revision.intValue += 1 } }, enabled = !refreshing.value && sheetApi != null) {
                        Text("刷新维修单状态")
                    }
                    visit.repairSheets.forEach { reference ->
                        val sheet = currentSheets.value.firstOrNull { it.id == reference.id }
                        Text("${reference.number} · ${reference.elevators.joinToString("、")}")
                        // A live signature time wins over the one stored at exit, so a reference
                        // unsigned at exit but signed live shows as signed.
                        val signedAt = sheet?.signedAt ?: reference.signedAt
                        Text(
                            if (signedAt == null) "待物业签字" else "物业已签字 · ${signedAt.punchTime("MM-dd HH:mm")}",
                            color = if (signedAt == null) beonOrange else beonTeal,
                        )
                        // The hint appears only when live data can be fetched but nothing matches
                        // this reference yet.
                        if (sheet == null && sheetApi != null) {
                            Text("签署状态为离场时记录，联网刷新后更新。", style = MaterialTheme.typography.bodySmall)
                        }
                        Text("配件：${sheet?.parts ?: reference.parts}")
                        // Keyed on context, sheet and reference, so a new action is built once a
                        // refresh supplies a different live sheet.
                        val sheetAction = remember(context, sheet, reference) {
                            PunchHistoryOpenLivePdf(sheet, reference, context, sheetError)
                        }
                        TextButton(sheetAction) { Text("在线预览 PDF") }
                        // The signature photo button exists only after the sheet is signed.
                        if (signedAt != null) {
                            val signAction = remember(context, sheet, reference) {
                                PunchHistoryOpenLive(sheet, reference, context, sheetError)
                            }
                            TextButton(signAction) { Text("签字照片") }
                        }
                    }
                }
                Text("入场照片")
                PunchThumbnail(visit.entry.path, Modifier.fillMaxWidth().height(260.dp), visitApi)
                visit.exit?.let { departure ->
                    Text("离场照片")
                    PunchThumbnail(departure.path, Modifier.fillMaxWidth().height(260.dp), visitApi)
                    // The duration is floored to whole minutes, and negative spans clamp to zero.
                    // For example, an exit 90,000 ms after entry gives 1.
                    val minutes = ((departure.time - visit.entry.time).coerceAtLeast(0L) / 60_000L)
                    Text("本次在场 $minutes 分钟")
                }
                // Each attachment gets its own label and thumbnail, in list order.
                visit.attachments.forEach { path ->
                    Text("附件照片")
                    PunchThumbnail(path, Modifier.fillMaxWidth().height(260.dp), visitApi)
                }
            }
        }
    }
}

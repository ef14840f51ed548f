package com.weltabex.oa.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weltabex.oa.repair.RepairSheet
import com.weltabex.oa.repair.outcomes

/**
 * Read-only view of one repair sheet with a back button. ManagementSheet wraps the RepairSheet and
 * adds region, creation time and filler.
 */
@Composable
private fun ManagementSheetDetail(
    sheet: ManagementSheet,
    onBack: () -> Unit
) {
    // Repair fields come from the wrapped sheet. Region, createdAt and reporter come from the
    // wrapper.
    val detailSheet = sheet.sheet
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ChevronLeft, "返回") }
            Text("维修单", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // There are only two fixed items, but a lazy list lets long fault or result text scroll
        // instead of being clipped.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                AdminCard {
                    Row { Text(detailSheet.project, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold); Text(sheet.region, color = adminMuted, fontSize = 10.sp) }
                    Spacer(Modifier.height(7.dp))
                    Text(detailSheet.elevator, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Outcome codes missing from the outcomes map show the raw code instead of
                        // blank text. The raw code is always the second argument.
                        AdminBadge(outcomes[detailSheet.outcome] ?: detailSheet.outcome, detailSheet.outcome)
                        Spacer(Modifier.weight(1f))
                        // A null signedAt means the property side has not signed yet. The label
                        // and its color both switch on that one check.
                        Text(if (detailSheet.signedAt != null) "✓ 物业已签字" else "待物业签字", color = if (detailSheet.signedAt != null) adminTeal else adminAmber, fontSize = 10.sp)
                    }
                    Spacer(Modifier.height(13.dp))
                    HorizontalDivider(color = adminLine)
                    Spacer(Modifier.height(11.dp))
                    // The fill time is the wrapper's createdAt, which is separate from the
                    // reported and arrival times below.
                    SheetMeta("维修人员", detailSheet.engineer, "填单时间", dayText(sheet.createdAt, "MM-dd HH:mm"))
                    Spacer(Modifier.height(8.dp))
                    SheetMeta("报修时间", dayText(detailSheet.reportedAt, "MM-dd HH:mm"), "到达时间", dayText(detailSheet.arrivedAt, "MM-dd HH:mm"))
                    // The filler is only shown when someone other than the engineer filled in the sheet
                    if (sheet.reporter.isNotBlank() && sheet.reporter != detailSheet.engineer) {
                        Spacer(Modifier.height(8.dp)); Text("填写人：${sheet.reporter}", color = adminMuted, fontSize = 10.sp)
                    }
                }
            }
            item {
                AdminCard {
                    AdminSection("故障原因") { Text(detailSheet.fault) }
                    Spacer(Modifier.height(14.dp))
                    AdminSection("处理结果") { Text(detailSheet.result) }
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = adminLine)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text("配件信息", color = adminMuted, fontSize = 11.sp)
                        // Blank or whitespace-only parts show "无", so the value is never empty.
                        Text(detailSheet.parts.ifBlank { "无" }, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

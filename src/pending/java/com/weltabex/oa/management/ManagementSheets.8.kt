package com.weltabex.oa.management

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.repair.RepairSheet

// Composables for the signature card, the video label, the signature button and the exit-record item of the sheet detail.
@Composable private fun RowScope.OutlinedVideoLabel(video: Pair<String, Long>) { Icon(Icons.Default.PlayArrow, null); Text("现场视频 · ${video.second/1000}秒") }
/**
 * The header text follows signedAt, but the image row follows signatureUrl. A non-blank
 * signatureUrl therefore requires signedAt to be set, because the row force-unwraps it to print
 * the date. Tapping the signature passes its URL to image.
 */
@Composable private fun LazyItemScope.SignatureCard(sheet: RepairSheet, record: ManagementSheet, source: ManagementSource, image: (String) -> Unit) { AdminCard { AdminSection("物业签字", if (sheet.signedAt != null) "已确认本次维修内容" else "等待物业确认") { if (record.signatureUrl.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) { AdminImage(source, record.signatureUrl, "物业签名", Modifier.width(110.dp).height(58.dp), true, { image(record.signatureUrl) }); Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) { Text(dayText(sheet.signedAt!!, "M月d日 HH:mm"), fontSize = 11.sp, color = adminTeal); Text("物业确认本次到场维修内容", fontSize = 9.sp, color = adminMuted) } } else Text("维修人员已生成签字链接，等待物业签署。", fontSize = 12.sp, color = adminMuted, lineHeight = 20.sp) } } }
/**
 * This only sets the flag to true. Showing the link and setting the flag back to false are left to
 * the owner of the state.
 */
@Composable private fun LazyItemScope.SignatureButtonItem(showSignatureLink: MutableState<Boolean>) = OutlinedButton(onClick = { showSignatureLink.value = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(9.dp)) { Text("生成物业签字二维码/链接") }
/**
 * With no exitAt the header subtitle is empty, but the exit content is still rendered.
 */
@Composable private fun LazyItemScope.ExitRecordItem(sheet: RepairSheet, source: ManagementSource, image: (String) -> Unit) { AdminSection("关联离场记录", sheet.exitAt?.let { dayText(it, "MM-dd HH:mm") }.orEmpty()) { ExitRecordContent(sheet, source, image) } }

package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The state is keyed to this call's place in the composition, starting at 0 and kept across
 * recompositions.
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
 * Both clear extensions compile to the same JVM signature, so one needs its own JVM name to avoid
 * a declaration clash.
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
    fault: MutableState<String?>,
    canEnter: Boolean,
    isLeaving: Boolean,
    onSecondary: (() -> Unit)?,
    onEnter: () -> Unit,
    onProcess: (() -> Unit)?,
) {
    Surface(shadowElevation = 4.dp) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // The feedback button appears only when a handler is given.
            if (onSecondary != null) {
                TextButton(
                    onClick = onSecondary,
                ) {
                    Icon(Icons.Default.Report, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("问题反馈")
                }
            }

            // A null onProcess hides this button whatever the status; a non-null one shows it only
            // while the status is "processing".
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

            // The operate row needs canOperate plus either a remote order or the current user as
            // assignee, and is hidden once the fault status reads confirmed resolved; otherwise
            // only the waiting notice shows.
            if (canOperate && (order.remote || order.assignee == currentUser) && order.faultStatus != "已确认解决") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = onEnter,
                        modifier = Modifier.weight(1f),
                        enabled = canEnter || isLeaving,
                    ) {
                        Text(if (isLeaving) "离场记录" else "入场处理")
                    }
                    OutlinedButton(
                        onClick = { fault.set("part") },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Default.Inventory, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("待补充：配件")
                    }
                }
                TextButton(
                    onClick = { fault.set("supplement") },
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

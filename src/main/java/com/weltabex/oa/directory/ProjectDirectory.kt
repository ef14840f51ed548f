/*
 * Shows a searchable, card-based list of the projects in the bootstrap data and, once one is
 * tapped, a detail view of that project with its address, contacts and elevators. The only
 * navigation state is the selected project id: null shows the list, a matching id shows the detail
 * page. The detail page hands off to a map app or the phone dialer through intents, and any launch
 * failure is shown in place instead of crashing.
 */
package com.weltabex.oa.directory

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchProject

/**
 * Both the top-bar arrow and the system back gesture call the same lambda, so they always behave
 * alike.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectDirectory(data: BootstrapData, onBack: () -> Unit) {
    // Saveable state, so the opened project and the search text survive configuration changes; an
    // id that no longer matches any project makes the lookup below return null and the list is
    // shown again.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    val project = data.projects.firstOrNull { it.id == selectedId }
    // Back first leaves the opened project, then leaves the directory
    val back: () -> Unit = { if (selectedId != null) selectedId = null else onBack() }
    // Intercepts system back while this screen is composed, so onBack only runs from the list
    // view.
    BackHandler(onBack = back)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(project?.name ?: "项目资料") },
                navigationIcon = {
                    IconButton(onClick = back, content = ComposableSingletonsProjectDirectory.arrowBackIcon)
                }
            )
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null project covers both "nothing selected" and "selected id not found".
            if (project == null) {
                item {
                    OutlinedTextField(
                        query,
                        { query = it },
                        Modifier.fillMaxWidth(),
                        label = ComposableSingletonsProjectDirectory.searchHint,
                        singleLine = true
                    )
                }
                // The match ignores case and checks name, city and address joined with spaces; an
                // empty query matches every project. sortedByDescending is stable, so projects
                // with equal assigned values keep their source order.
                val rows = data.projects
                    .filter { (it.name + " " + it.city + " " + it.address).contains(query, true) }
                    .sortedByDescending { it.assigned }
                // Tells "no projects at all" apart from "the query matched nothing".
                if (rows.isEmpty()) item {
                    Text(
                        if (data.projects.isEmpty())
                            "暂无可访问项目，请管理层分配负责的电梯。"
                        else
                            "没有匹配项目"
                    )
                }
                // LazyColumn keys must be unique, so project ids are expected not to repeat.
                items(rows, key = { it.id }) {
                    // Selecting a card only sets the id; the next recomposition finds the project
                    // and swaps the content.
                    Card(onClick = { selectedId = it.id }, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(it.name, style = MaterialTheme.typography.titleMedium)
                            Text(it.city.ifBlank { it.address })
                            Text("区域：${it.city}")
                            Text(
                                if (it.hasCoordinates) "已设置坐标" else "未设置坐标",
                                color = if (it.hasCoordinates)
                                    MaterialTheme.colorScheme.primary
                                else
                                    MaterialTheme.colorScheme.error
                            )
                            // Lists at most the first 8 elevators; e.g. 10 elevators show 8 names
                            // joined by " · ".
                            Text(
                                if (it.elevators.isEmpty()) "暂无已识别电梯"
                                else "电梯：" + it.elevators.take(8).joinToString(" · ")
                            )
                        }
                    }
                }
            } else {
                item { ProjectInfo(project) }
                item {
                    Text(
                        "电梯 ${project.elevators.size} 台",
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // With no elevator details, a single placeholder item is shown instead of an empty
                // list.
                if (project.elevatorDetails.isEmpty()) item(content = ComposableSingletonsProjectDirectory.emptyElevatorText)
                // Employee names come from every assignment whose elevatorId matches and whose
                // maintenance or repair flag is set, depending on the argument. Assignments
                // pointing at unknown employees are dropped, and repeated names collapse, so two
                // maintenance assignments for the same person yield one name. With nothing left,
                // the result falls back to the unassigned text.
                items(project.elevatorDetails, key = { it.id }) { elevator ->
                    val assignments = data.assignments

                    // Names of the employees responsible for this elevator's maintenance or repair
                    fun owners(maintenance: Boolean): String = assignments
                        .filter { it.elevatorId == elevator.id && if (maintenance) it.maintenance else it.repair }
                        .mapNotNull { assignment ->
                            data.employees.firstOrNull { it.id == assignment.employeeId }?.name
                        }
                        .distinct()
                        .joinToString("、")
                        .ifBlank { "未分配" }

                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                elevator.label,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // Blank parts are removed before joining; e.g. brand "A" with null
                            // speed shows just "A", and both blank show the pending text.
                            Text(
                                listOf(elevator.brand, elevator.speed.orEmpty())
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · ")
                                    .ifBlank { "型号资料待识别" }
                            )
                            // Only the counts that are present are shown; e.g. floors 12 and stops
                            // 12 with doors null give "楼层 12 · 站数 12".
                            Text(
                                listOf(
                                    elevator.floors?.let { "楼层 $it" },
                                    elevator.stops?.let { "站数 $it" },
                                    elevator.doors?.let { "门数 $it" }
                                ).filterNotNull().joinToString(" · ")
                                    .ifBlank { "楼层、站数或门数待识别" }
                            )
                            // The maintenance owners come first, then the repair owners.
                            val ownersLine = listOf(
                                owners(true),
                                owners(false)
                            ).joinToString(" · ")
                            Text("二维码编号：${elevator.registrationNumber.ifBlank { "未填写" }}")
                            if (ownersLine.isNotBlank()) Text(ownersLine)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Address and contact block for one project, with buttons for map navigation and dialing the
 * project phone.
 */
@Composable
private fun ProjectInfo(project: PunchProject) {
    val context = LocalContext.current
    // Plain remember, not saveable: the error message is lost on configuration change and is never
    // cleared while the block stays composed.
    var error by remember { mutableStateOf<String?>(null) }
    val address = project.address
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(address.ifBlank { "地址未填写" }, style = MaterialTheme.typography.bodyLarge)
        if (!project.hasCoordinates) Text(
            "项目坐标尚未确认，打卡会标记为非正常打卡。",
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Builds a geo URI with a percent-encoded query of city plus address. Coordinates 0,0
            // with q asks the map app to search the text. runCatching turns a missing map app into
            // an inline error. The button is disabled while the address is blank.
            OutlinedButton(
                onClick = {
                    val target = Uri.encode(
                        project.city + (address.ifBlank { project.name })
                    )
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=$target")
                    )
                    runCatching { context.startActivity(intent) }
                        .onFailure { error = "未找到地图应用" }
                },
                enabled = address.isNotBlank(),
                content = ComposableSingletonsProjectDirectory.mapNavigationText,
            )
            DialButton(project.phone)
        }
        Text("物业公司：" + project.propertyCompany.ifBlank { "未填写" })
        Text("联系人：" + project.contact.ifBlank { "未填写" } + "  " + project.phone)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Dial icon that opens the dialer with the number prefilled and shows a dialog if no app can
 * handle it.
 */
@Composable
private fun DialButton(phone: String) {
    val context = LocalContext.current
    // Drives the failure dialog; each tap sets it from the outcome of that launch.
    var failed by remember { mutableStateOf(false) }
    IconButton(
        onClick = {
            failed = runCatching {
                // ACTION_DIAL only prefills the dialer and needs no call permission. Uri.fromParts
                // encodes the number as the scheme-specific part.
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
                )
            }.isFailure
        },
        enabled = phone.isNotBlank()
    ) {
        // The description includes the number, so accessibility services read out what will be
        // dialed.
        Icon(Icons.Default.Call, contentDescription = "拨打 $phone")
    }
    // Dismissing the dialog or pressing its button resets the flag, which removes the dialog on
    // the next recomposition.
    if (failed) {
        AlertDialog(
            onDismissRequest = { failed = false },
            confirmButton = { TextButton(onClick = { failed = false }, content = ComposableSingletonsProjectDirectory.okText) },
            text = { Text("无法打开拨号，请手动拨打 $phone") }
        )
    }
}

package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AppUser

@Composable
private fun FlowRowScope.operationButtons(user: AppUser, data: InventoryData?, operation: MutableState<String>, admin: Boolean) {
    // Issue depends on the WORKER role alone, not on the admin flag.
    if (user.role == AppRole.WORKER) Button({ operation.value = "issue" }, Modifier.testTag("inventory-issue"), enabled = data != null) { Text("发货") }
    if (admin) {
        Button({ operation.value = "receive" }, enabled = data != null) { Text("入库") }
        // Loss stays disabled while data is null or has no parts. Receive, by contrast, only needs
        // data to be loaded.
        OutlinedButton({ operation.value = "loss" }, enabled = data?.parts?.isNotEmpty() == true) { Text("损耗") }
    }
}

@Composable
private fun LazyItemScope.errorItem(error: String, reload: MutableIntState) {
    Text(error, color = MaterialTheme.colorScheme.error)
    // Incrementing gives a new value on every tap, so repeated retries each register as a change.
    TextButton({ reload.value += 1 }) { Text("再次尝试") }
}

@Composable
private fun LazyItemScope.viewChips(admin: Boolean, view: MutableIntState, employee: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Chip indices keep the same meaning for both roles and only the labels change. Selecting
        // index 0 also clears the employee filter, so the first view never keeps a stale employee.
        listOf(if (admin) "仓库" else "持有", if (admin) "员工持有" else "持有明细", "流水").forEachIndexed { i, label ->
            FilterChip(view.intValue == i, { view.intValue = i; if (i == 0) employee.value = "" }, { Text(label) }, Modifier.testTag("inventory-view-$i"))
        }
    }
}

@Composable
private fun LazyItemScope.searchField(query: MutableState<String>) = OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("搜索") }, singleLine = true)

/**
 * The "" entry for all employees always comes first. With null data it is the only choice.
 */
@Composable
private fun LazyItemScope.employeeDropdown(data: InventoryData?, employee: MutableState<String>) =
    StockDropdown("员工", listOf("" to "全部员工") + (data?.employees ?: emptyList()), employee.value, { employee.value = it })

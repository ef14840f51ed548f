package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.auth.AuthSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun InventoryScreen(
    modifier: Modifier,
    session: AuthSession,
    user: AppUser,
    source: InventorySource? = null,
) {
    // Without an injected source, the screen talks to the backend for the current session.
    val api = source ?: remember(session) { InventoryApi(session) }
    val scope = rememberCoroutineScope()
    val canManage = user.role in listOf(AppRole.MANAGER, AppRole.OWNER) || user.canManageInventory
    // Unlike canManage, an OWNER without canManageInventory gets false here.
    val canAdjust = user.role == AppRole.MANAGER || user.canManageInventory
    var data by remember { mutableStateOf<InventoryData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    var employee by rememberSaveable { mutableStateOf("") }
    var formType by rememberSaveable { mutableStateOf<String?>(null) }
    // Null means there are no further pages, and the load-more button is hidden.
    var nextPage by remember { mutableStateOf<Int?>(null) }
    var history by remember { mutableStateOf<List<InventoryLog>>(emptyList()) }

    // Any change of reloadKey, api or employee cancels the running load and starts a new one, so
    // typing in the employee field reloads on every keystroke. A blank filter is sent as null.
    LaunchedEffect(reloadKey, api, employee) {
        loading = true
        error = null
        try {
            val result = api.load(employee.takeIf { it.isNotBlank() })
            data = result
            // A full load replaces the history, dropping any pages appended earlier.
            history = result.logs
            nextPage = result.nextPage
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled load, caused by a key change or by leaving the screen,
            // is not shown as an error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "\u5e93\u5b58\u8bfb\u53d6\u5931\u8d25"
        } finally {
            loading = false
        }
    }

    if (formType != null) {
        InventoryForm(
            formType!!,
            canAdjust,
            data ?: InventoryData(emptyList(), emptyList(), emptyList(), emptyList(), null),
            api,
            { formType = null },
            {
                formType = null
                // Bumping the key restarts the effect so the list shows the form's changes.
                reloadKey++
            },
        )
        // While a form is open it replaces the whole list.
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("inventory-screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            OutlinedTextField(
                value = employee,
                onValueChange = { employee = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        if (loading) {
            item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
        error?.let { message ->
            item { Text(message) }
        }
        items(history) { log ->
            Text(log.toString())
        }
        nextPage?.let { page ->
            item {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // Uses the current employee filter. The result is appended to the
                            // pages already shown.
                            val more = api.load(employee.takeIf { it.isNotBlank() }, page)
                            history = history + more.logs
                            nextPage = more.nextPage
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = e.message ?: "\u5e93\u5b58\u8bfb\u53d6\u5931\u8d25"
                        }
                    }
                }) {
                    Text("$page")
                }
            }
        }
    }
}

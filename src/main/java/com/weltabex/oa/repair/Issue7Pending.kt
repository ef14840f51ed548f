// temporary, deleted at merge: issue 7's NewRepairSheet and InventoryScreen, and the outcome labels,
// declared in the forms the management app calls them, only so that it compiles.
package com.weltabex.oa.repair

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.weltabex.oa.auth.AppUser
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchVisit
import org.json.JSONObject

@Composable
fun NewRepairSheet(
    data: BootstrapData,
    currentUser: AppUser,
    visits: List<PunchVisit>,
    onDismiss: () -> Unit,
    onSubmit: suspend (JSONObject, List<RepairAttachment>) -> Unit,
    videoApi: RepairVideoApi,
    inventoryApi: InventoryApi,
) = Unit

@Composable
fun InventoryScreen(modifier: Modifier, session: AuthSession, user: AppUser, source: InventorySource? = null) = Unit

val outcomes: Map<String, String> = emptyMap()

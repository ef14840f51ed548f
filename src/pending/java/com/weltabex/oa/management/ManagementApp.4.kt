package com.weltabex.oa.management

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.todos.TodoScreen
import com.weltabex.oa.todos.TodoState

fun clearActive(state: MutableState<Boolean>) {
    setActive(state, false)
}

fun hideDialog(state: MutableState<Boolean>) {
    setShown(state, false)
}

// Header with "mark all read", the error row, the empty hint and one row per notice.
fun LazyListScope.noticeList(
    store: ManagementReadStore,
    noticeState: MutableState<List<ManagementNotice>>,
    readIds: MutableState<Set<String>>,
    errorText: MutableState<String>,
    retryCount: MutableIntState,
    itemState4: MutableState<Boolean>,
    itemState5: MutableState<Boolean>,
    itemState6: MutableState<*>,
    itemState7: MutableState<*>,
    itemState8: MutableState<*>,
    itemState9: MutableState<*>,
    itemState10: MutableState<*>,
    navStore: AppNavigationStore
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("消息中心", modifier = Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Keyed only on store, but the lambda reads noticeState when clicked, so "mark all
            // read" covers the notices shown at that moment, not those present when it was
            // remembered.
            val onClick = remember(store) {
                { markNotices(store, readIds, errorText, notices(noticeState).map(ManagementNotice::id).toSet()) }
            }
            TextButton(onClick = onClick) { Text("全部已读") }
        }
    }
    val s = errorOf(errorText)
    if (s != null) item {
        // Retry only bumps retryCount; whatever observes that counter does the reload.
        val onRetry = remember {
            { writeCounter(retryCount, readCounter(retryCount) + 1) }
        }
        AdminFailure(s, onRetry)
    }
    // The empty hint appears only when there is no error, so an empty list after a failure shows
    // just the error row.
    if (notices(noticeState).isEmpty() && errorOf(errorText) == null) item { AdminEmpty("暂无消息") }
    val list = notices(noticeState)
    // Ids must be unique: a lazy list throws when two items share a key.
    items(
        list,
        key = { it.id }
    ) { item ->
        val read = item.id in readIds.value
        Surface(
            Modifier
                .fillMaxWidth()
                .clickable {
                    setShown(itemState4, true)
                    setActive(itemState5, true)
                    // Opening a notice also marks that single id read.
                    markNotices(store, readIds, errorText, setOf(item.id))
                },
            tonalElevation = if (read) 0.dp else 3.dp,
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Badge(containerColor = Color(0xFF1677FF)) { Text(if (read) "" else "未读") }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.title, fontWeight = if (read) FontWeight.Normal else FontWeight.Bold)
                    // Blank fields fall back: no sender shows "系统", no sentAt shows the type, e.g.
                    // " · " between "系统" and "notice".
                    Text(
                        item.sender.ifBlank { "系统" } + " · " + item.sentAt.ifBlank { item.type },
                        color = Color.Gray,
                        fontSize = 13.sp
                    )
                }
            }
        }
        HorizontalDivider()
    }
}


@Composable
fun managementTodo(state: TodoState?, session: AuthSession, state1: MutableState<String>) {
    if (state != null) {
        val onClear = remember(state1) { { setSelectedText(state1, null) } }
        TodoScreen(Modifier, session, state, selectedText(state1), onClear)
    } else AdminEmpty("暂无待办")
}

// The second tab (index 1) turns the flag on.
fun selectTab(state: MutableState<Boolean>, index: Int) {
    // Any index other than 1, including negatives, turns the flag off.
    setActiveTab(state, index == 1)
}

fun updateSearch(state: MutableState<String>, value: String) {
    setSearchText(state, value)
}

// Bumping the counter triggers a reload.
fun refresh(state: MutableIntState) {
    // The new value only has to differ from the old one; Int addition wraps at Int.MAX_VALUE.
    writeCounter(state, readCounter(state) + 1)
}

fun updateFilter(state: MutableState<String>, value: String) {
    setFilterText(state, value)
}

fun showActive(state: MutableState<Boolean>) {
    setActive(state, true)
}

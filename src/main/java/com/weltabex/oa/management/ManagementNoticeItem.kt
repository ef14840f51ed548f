/*
 * Renders the notice at the given index as a clickable card whose click handler is an
 * OpenNoticeAction built from the screen's shared states and stores. The action is remembered, so
 * recomposition reuses it until one of its keys, such as the notice itself, changes.
 */
package com.weltabex.oa.management

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.weltabex.oa.auth.AppNavigationStore

@Composable
internal fun ManagementNoticeItem(
    items: List<ManagementNotice>,
    index: Int,
    readStore: ManagementReadStore,
    date: MutableState<String>,
    messages: MutableState<Boolean>,
    visitId: MutableState<String?>,
    personId: MutableState<String?>,
    sheetId: MutableState<String?>,
    tab: MutableState<String>,
    todoOpenId: MutableState<String?>,
    navigation: AppNavigationStore,
    readIds: MutableState<Set<String>>,
    noticeFailure: MutableState<String?>
) {
    // Throws IndexOutOfBoundsException if index is outside items.
    val notice = items[index]
    val action = remember(
        readStore,
        date,
        messages,
        visitId,
        personId,
        sheetId,
        tab,
        todoOpenId,
        navigation,
        notice
    ) {
        OpenNoticeAction(
            notice = notice,
            navigation = navigation,
            readStore = readStore,
            readIds = readIds,
            noticeFailure = noticeFailure,
            date = date,
            messages = messages,
            visitId = visitId,
            personId = personId,
            sheetId = sheetId,
            tab = tab,
            todoOpenId = todoOpenId
        )
    }
    // AdminCard calls the remembered action on click.
    AdminCard(onClick = action) { NoticeSummary(notice, readIds) }
}

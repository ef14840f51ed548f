/*
 * Packages a notice with the navigation store, read store and UI states that opening it needs, so
 * the action can be passed as a plain no-argument callback. Invoking it forwards everything to
 * openNotice.
 */
package com.weltabex.oa.management

import androidx.compose.runtime.MutableState
import com.weltabex.oa.auth.AppNavigationStore

internal class OpenNoticeAction(
    private val notice: ManagementNotice,
    private val navigation: AppNavigationStore,
    private val readStore: ManagementReadStore,
    private val readIds: MutableState<Set<String>>,
    private val noticeFailure: MutableState<String?>,
    private val date: MutableState<String>,
    private val messages: MutableState<Boolean>,
    private val visitId: MutableState<String?>,
    private val personId: MutableState<String?>,
    private val sheetId: MutableState<String?>,
    private val tab: MutableState<String>,
    private val todoOpenId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor's: notice goes last.
        openNotice(
            navigation, readStore, readIds, noticeFailure, date, messages,
            visitId, personId, sheetId, tab, todoOpenId, notice,
        )
    }
}

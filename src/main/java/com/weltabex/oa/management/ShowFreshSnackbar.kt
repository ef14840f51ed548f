/*
 * Shows a snackbar reporting how many new work records arrived, with a view action; only tapping
 * that action sets messages to true.
 */
package com.weltabex.oa.management

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

private suspend fun showFreshSnackbar(snackbar: SnackbarHostState, fresh: Int, messages: MutableState<Boolean>) {
    val result = snackbar.showSnackbar("新增 $fresh 条工作记录", actionLabel = "查看")
    if (result == SnackbarResult.ActionPerformed) messages.value = true
}

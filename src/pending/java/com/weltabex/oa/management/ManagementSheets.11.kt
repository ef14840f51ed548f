package com.weltabex.oa.management

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.io.File

// PDF list items (back bar, download button, failure row) and the small state
// setters used by the sheet, detail and PDF screens.
@Composable
private fun LazyItemScope.PdfBackItem(onBack: () -> Unit) {
    AdminBack(title = "维修单 PDF", onBack = onBack)
}

@Composable
private fun LazyItemScope.PdfDownloadButton(
    launcher: ManagedActivityResultLauncher<String, Uri?>
) {
    // The string is the launcher's input, used as the suggested file name; the result Uri is
    // nullable.
    Button(
        onClick = { launcher.launch("电梯维修单.pdf") },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("下载 PDF")
    }
}

@Composable
private fun LazyItemScope.PdfFailureItem(
    message: String,
    retryCount: MutableIntState
) {
    // Retry only adds one to the counter, so every tap writes a new value and anything keyed on
    // the count sees a change, even when the failure message stays the same.
    AdminFailure(
        message = message,
        onRetry = { retryCount.intValue += 1 }
    )
}

private fun setKeyword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStatusFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setWeekFilter(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The page number is stored as given, with no clamping, so callers keep it in range.
 */
private fun setPageNumber(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSelectedSheet(state: MutableState<ManagementSheet>, value: ManagementSheet) {
    state.value = value
}

private fun setDetailTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPdfPages(state: MutableState<List<Bitmap>>, value: List<Bitmap>) {
    state.value = value
}

/**
 * Passing null clears the current file.
 */
private fun setPdfFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setPdfError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

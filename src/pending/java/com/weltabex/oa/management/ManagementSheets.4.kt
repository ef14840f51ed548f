package com.weltabex.oa.management

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

// Loads a maintenance sheet, shows its PDF when asked, and otherwise lays out its details in a
// lazy list.
@Composable
fun ManagementSheetDetail(
    id: String,
    source: ManagementSource,
    onBack: () -> Unit,
    onPhoto: (String) -> Unit,
    onVideo: (String) -> Unit,
    refreshKey: Int = 0,
) {
    var sheet by remember(id) { mutableStateOf<ManagementSheet?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // This survives recreation, but sheet does not, so the PDF reappears only after the sheet
    // reloads.
    var pdfOpen by rememberSaveable(id) { mutableStateOf(false) }
    // Runs again when id or refreshKey changes, or when the content bumps reload.
    LaunchedEffect(id, reload.intValue, refreshKey) {
        try {
            sheet = source.sheet(id)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "维修单读取失败"
        }
    }
    BackHandler(onBack = onBack)
    // A local copy lets the null check smart-cast the delegated state.
    val loadedSheet = sheet
    if (pdfOpen && loadedSheet != null) {
        ManagementPdf(source, loadedSheet.pdfUrl) { pdfOpen = false }
        return
    }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        managementSheetDetailContent(
            onBack = onBack,
            sheet = sheet,
            error = error,
            reload = reload,
            source = source,
            onCreatePhotoIssue = onPhoto,
            onCreateVideoIssue = onVideo,
            pdfOpen = { pdfOpen = true },
            scope = this,
        )
    }
}

package com.weltabex.oa.management

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Loads the PDF at [s], renders its pages and lets the user save a copy of the file.
@Composable
private fun ManagementPdf(source: ManagementSource, s: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Keyed on s, so switching documents drops the old pages, file and error and shows the spinner
    // again.
    var pages by remember(s) { mutableStateOf(emptyList<Bitmap>()) }
    var pdfFile by remember(s) { mutableStateOf<File?>(null) }
    var error by remember(s) { mutableStateOf<String?>(null) }
    // Not keyed on s, unlike the state above. Incrementing it from the retry button restarts the
    // LaunchedEffect for the same s.
    var reloadCount by remember { mutableIntStateOf(0) }
    val savePdf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        if (uri != null) {
            // Any failure here, including a null stream from requireNotNull or a read error,
            // becomes an error message instead of a crash. Pages already shown stay visible beside
            // the retry item.
            runCatching {
                context.contentResolver.openOutputStream(uri).use { output ->
                    requireNotNull(output)
                    // The save button appears only once pages is non-empty, and pdfFile is
                    // assigned just before pages in the same success branch, so the file is set
                    // whenever this launcher can be started.
                    pdfFile!!.inputStream().use { it.copyTo(output) }
                }
            }.exceptionOrNull()?.let { error = "PDF 保存失败：${it.message}" }
        }
    }
    LaunchedEffect(s, reloadCount) {
        try {
            val bytes = source.pdf(s)
            // Rendering runs on the IO dispatcher so it does not block the main thread.
            val (file, rendered) = withContext(Dispatchers.IO) { renderPdfPages(context, bytes) }
            pdfFile = file
            pages = rendered
            // Cleared after a successful retry so the error item disappears.
            error = null
        } catch (exception: CancellationException) {
            // Rethrown so that a change of s or leaving composition cancels the load instead of
            // being shown as an error.
            throw exception
        } catch (exception: Exception) {
            error = exception.message ?: "PDF 读取失败"
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { PdfBackItem(onBack) }
        if (pages.isNotEmpty()) {
            item { PdfPickItem(savePdf) }
        }
        error?.let { message ->
            item { PdfErrorItem(message) { reloadCount++ } }
        }
        // Nothing rendered and no error yet: still loading
        if (pages.isEmpty() && error == null) {
            item { CircularProgressIndicator() }
        }
        items(pages) { page ->
            Image(
                bitmap = page.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun LazyItemScope.PdfBackItem(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = onBack) { Text("← 返回", style = MaterialTheme.typography.labelSmall) }
        Spacer(Modifier.width(12.dp))
        Text("文档预览", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun LazyItemScope.PdfPickItem(savePdf: ManagedActivityResultLauncher<String, Uri?>) {
    Row {
        // Suggested file name only. The user picks the final name and location.
        Button(onClick = { savePdf.launch("document.pdf") }) { Text("保存PDF") }
    }
}

@Composable
private fun LazyItemScope.PdfErrorItem(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onRetry) { Text("重试", style = MaterialTheme.typography.labelSmall) }
    }
}

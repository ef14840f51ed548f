package com.weltabex.oa.repair

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.weltabex.oa.punch.PunchThumbnail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Paths prefixed with "remote:" are loaded from the server, "asset:" paths are decoded
// off the main thread, anything else is treated as a local punch photo.
@Composable
fun EvidenceImage(path: String, modifier: Modifier = Modifier) {
    if (path.startsWith("remote:")) {
        RemoteEvidenceImage(path = path.removePrefix("remote:"), modifier = modifier)
        return
    }
    if (!path.startsWith("asset:")) {
        PunchThumbnail(path = path, modifier = modifier)
        return
    }
    val context = LocalContext.current
    // Keyed on path so a new path starts from null and shows the loading text, never the previous
    // bitmap.
    var bitmap by remember(path) { mutableStateOf<Bitmap?>(null) }
    // Restarting on path cancels any load still running for the old path. A null result keeps the
    // loading text.
    LaunchedEffect(path) {
        // The "asset:" prefix is left on the path handed to the loader, unlike "remote:", which is
        // stripped.
        bitmap = withContext(Dispatchers.IO) { loadEvidenceBitmap(context, path) }
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "附件照片",
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } ?: Box(modifier, contentAlignment = Alignment.Center) { Text("图片加载中") }
}

@Composable
private fun EvidenceViewer(attachment: RepairAttachment, onBack: () -> Unit) {
    // Zoom and pan are keyed on attachment id, so switching attachments resets them to 1x and no
    // offset.
    var scale by remember(attachment.id) { mutableFloatStateOf(1f) }
    var offset by remember(attachment.id) { mutableStateOf(Offset.Zero) }
    // System back and the toolbar button both call the same onBack.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(attachment.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("⌂")
                    }
                },
            )
        },
    ) { padding ->
        evidenceViewerContent(attachment, scale, offset, padding, onScaleChange = { scale = it }, onOffsetChange = { offset = it })
    }
}

package com.weltabex.oa.punch

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.weltabex.oa.repair.RepairSheet
import java.util.concurrent.CancellationException

/** One row of a lazy list, drawn by index: items(count) { index -> content(this, index) }. */
fun interface LazyItemContent {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int)
}

/**
 * A punch photo: a local file, or a visit:… reference read from the server through visitApi. A
 * failed read offers a retry.
 */
@Composable
fun PunchThumbnail(path: String, modifier: Modifier = Modifier, visitApi: VisitApi? = null) {
    var attempt by remember(path) { mutableIntStateOf(0) }
    var bitmap by remember(path) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(path) { mutableStateOf(false) }
    LaunchedEffect(path, attempt) {
        failed = false
        bitmap = try {
            if (path.startsWith("visit:")) requireNotNull(visitApi).photo(path) else requireNotNull(decodeThumbnail(path))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            failed = true
            null
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val image = bitmap
        when {
            image != null -> Image(image.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop)
            failed -> TextButton(onClick = { attempt += 1 }, content = photoLoadFailedButton)
            else -> CircularProgressIndicator()
        }
    }
}

/** One project in the picker; the selected one is drawn in the secondary container colour. */
@Composable
fun PunchProjectChoice(project: PunchProject, selected: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(project.name, style = MaterialTheme.typography.titleMedium)
            if (project.address.isNotBlank()) Text(project.address, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Adds or removes one sheet from the exit's linked sheets; nothing changes while submitting. The
 * exit photo is dropped, since it was taken for the content chosen before.
 */
internal fun togglePunchSheet(
    selected: Boolean,
    sheet: RepairSheet,
    submitting: MutableState<Boolean>,
    selectedSheetIds: MutableState<ArrayList<String>>,
    photo: MutableState<PunchPhoto?>,
) {
    if (submitting.value) return
    selectedSheetIds.value = ArrayList(if (selected) selectedSheetIds.value - sheet.id else selectedSheetIds.value + sheet.id)
    photo.value = null
}

/** Opens a sheet's link outside the app; a device with nothing to open it says so in sheetError. */
internal fun openSheetLink(context: Context, sheetError: MutableState<String?>, url: String) {
    try {
        sheetError.value = null
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        sheetError.value = "没有可打开链接的应用：$url"
    }
}

package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.repair.RepairSheet

// One full-width image per exit photo; the first element of each pair is the photo id.
@Composable
private fun ExitPhotoList(source: ManagementSource, sheet: RepairSheet, onPhotoClick: (String) -> Unit) {
    // With no exit photos nothing is drawn; images appear in list order.
    sheet.exitPhotos.forEach { photo ->
        val url = "/api/v1/mobile/repair-photos/${photo.first}/"
        // The click handler receives the same relative URL the image loads, and remember rebuilds
        // that lambda only when the callback or the URL changes.
        AdminImage(
            source = source,
            url = url,
            contentDescription = "离场照片",
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            fill = true,
            onClick = remember(onPhotoClick, url) { { onPhotoClick(url) } },
        )
    }
}

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
private fun LazyItemScope.SheetNumber(number: String) {
    Text(
        text = number,
        color = adminMuted,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        fontSize = 10.sp,
    )
}

// Two label/value pairs side by side, each taking half of the row.
@Composable
private fun SheetMeta(
    a: String,
    av: String,
    b: String,
    bv: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // SpaceBetween pins the label to the left edge and the value to the right edge of its
        // half.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(a, color = adminMuted, fontSize = 10.sp)
            Text(av, fontSize = 10.sp)
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(b, color = adminMuted, fontSize = 10.sp)
            Text(bv, fontSize = 10.sp)
        }
    }
}

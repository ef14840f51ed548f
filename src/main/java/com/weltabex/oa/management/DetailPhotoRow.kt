/*
 * Lays out one row of repair photos inside a lazy list item. Each photo id becomes an API image
 * path that is loaded through source, and tapping a photo passes that same path to onPhoto.
 */
package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each row lists (photo id, title) pairs; only the id is read.
 */
internal class DetailPhotoRow(
    private val items: List<List<Pair<String, String>>>,
    private val source: ManagementSource,
    private val onPhoto: (String) -> Unit,
) {
    /**
     * Called once per lazy item with its index. The scope is not read, and index must lie within
     * items, or the list lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each photo has weight 1f, so two photos split the row width evenly, less the 9 dp
            // gap between them.
            row.forEach { (path, _) ->
                val photoPath = "/api/v1/mobile/repair-photos/$path/"
                // The click handler is remembered per onPhoto and path, so recomposition reuses
                // the same PhotoClick instead of building a new one each time.
                AdminImage(
                    source = source,
                    path = photoPath,
                    contentDescription = "现场照片",
                    modifier = Modifier
                        .weight(1f)
                        .height(110.dp),
                    onClick = remember(onPhoto, photoPath) { PhotoClick(onPhoto, photoPath) },
                )
            }
            // Keep a lone photo at half width.
            if (row.size == 1) {
                // Takes up the empty second half with the same weight that a photo has.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

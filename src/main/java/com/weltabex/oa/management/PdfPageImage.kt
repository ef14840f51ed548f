/*
 * Draws one rendered PDF page bitmap as a full-width image inside a lazy list item, keeping the
 * page's proportions.
 */
package com.weltabex.oa.management

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

private class PdfPageImage(
    private val items: List<Bitmap>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val image = items[index]
        // The aspect ratio is width over height. For example, a 1000×1414 bitmap gives about
        // 0.707, so the drawn height follows the available width.
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = "维修单 PDF 页面",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(image.width.toFloat() / image.height),
            contentScale = ContentScale.FillWidth,
        )
    }
}

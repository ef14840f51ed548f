package com.weltabex.oa.management

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

/**
 * Writes the bytes to a fixed cache file, which each call overwrites, then renders every page in
 * order.
 */
internal suspend fun renderPdfPreview(context: Context, bytes: ByteArray): Pair<File, List<Bitmap>> {
    val file = File(context.cacheDir, "management-repair-preview.pdf").apply {
        writeBytes(bytes)
    }
    val images = ArrayList<Bitmap>()
    // The descriptor is closed here when the renderer cannot take it, as with bytes that are no PDF.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).let { fd -> runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow() }.use { renderer ->
        for (index in 0 until renderer.pageCount) {
            val page = renderer.openPage(index)
            // Only one page may be open at a time, so each is closed before the next opens.
            page.use {
                val width = 1_000
                // The page's aspect ratio is kept: a 612x792 page gives a 1000x1294 bitmap.
                val height = (width * (it.height.toFloat() / it.width.toFloat())).toInt()
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Pages render onto a transparent bitmap, so paint a white background first.
                bitmap.eraseColor(AndroidColor.WHITE)
                it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                images.add(bitmap)
            }
        }
    }
    return file to images
}

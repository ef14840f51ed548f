package com.weltabex.oa.punch

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun decodeThumbnail(path: String): Bitmap? = withContext(Dispatchers.IO) {
    // First pass reads only the image size to pick a sample size.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    options.inJustDecodeBounds = false
    // Example: a 4000x3000 image gives 4000/1000 = 4; a failed bounds read still gives at least 1.
    options.inSampleSize = maxOf(1, maxOf(options.outWidth, options.outHeight) / 1000)
    BitmapFactory.decodeFile(path, options)
}

package com.weltabex.oa.auth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a picked image into the avatar upload: at most 512 px on its longer side, as JPEG, within
 * the 512 KiB that the server takes and AuthApi.avatar reads back. A phone photo is many times
 * that, so it is sampled down while decoding rather than read at full size.
 */
suspend fun prepareAvatar(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法读取，请重新选择" }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 512) sample *= 2
    val decoded = requireNotNull(
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        },
    ) { "图片无法读取，请重新选择" }
    val scale = minOf(1f, 512f / maxOf(decoded.width, decoded.height))
    val avatar = Bitmap.createScaledBitmap(decoded, maxOf(1, (decoded.width * scale).toInt()), maxOf(1, (decoded.height * scale).toInt()), true)
    // 512 px as JPEG stays far below the limit even for a detailed photo; the check keeps the
    // promise to the server.
    val output = ByteArrayOutputStream()
    avatar.compress(Bitmap.CompressFormat.JPEG, 85, output)
    output.toByteArray().also { require(it.size <= 512 * 1024) { "图片太大，请换一张" } }
}

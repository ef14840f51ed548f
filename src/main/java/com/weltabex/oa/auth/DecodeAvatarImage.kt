/*
 * Turns encoded image bytes into a Compose ImageBitmap, throwing if BitmapFactory cannot decode
 * them.
 */
package com.weltabex.oa.auth

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun decodeAvatarImage(bytes: ByteArray): ImageBitmap {
    return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)).asImageBitmap()
}

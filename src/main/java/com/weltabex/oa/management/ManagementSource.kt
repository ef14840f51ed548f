/*
 * Declares suspend calls that load a week of data, one sheet by id, notices, and image, video or
 * PDF content.
 */
package com.weltabex.oa.management

import android.graphics.Bitmap
import org.json.JSONException

interface ManagementSource {
    suspend fun week(start: String): ManagementWeek
    suspend fun sheet(id: String): ManagementSheet
    @Throws(JSONException::class)
    suspend fun notices(): List<ManagementNotice>
    /**
     * Image and video results can be null, while pdf always returns a ByteArray.
     */
    suspend fun image(path: String): Bitmap?
    suspend fun video(id: String): String?
    suspend fun pdf(path: String): ByteArray
}

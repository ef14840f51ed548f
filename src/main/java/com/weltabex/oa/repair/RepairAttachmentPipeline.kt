package com.weltabex.oa.repair

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The attachments after one pick, and how many picked images could not be read. */
class AttachmentPipelineResult(val items: List<RepairAttachment>, val errors: Int)

/**
 * Copies the picked images into the cache dir as the new report's photos, up to five in all with
 * the ones already held; an image that cannot be read is counted and skipped.
 */
suspend fun copyPickedPhotos(
    existing: List<RepairAttachment>,
    uris: List<Uri>,
    context: Context,
    actor: String,
): AttachmentPipelineResult = withContext(Dispatchers.IO) {
    var errors = 0
    val added = uris.take(5 - existing.size).mapNotNull { uri ->
        runCatching {
            val file = File(context.cacheDir, "repair-${UUID.randomUUID()}.jpg")
            context.contentResolver.openInputStream(uri).use { input ->
                file.outputStream().use { output -> requireNotNull(input).copyTo(output) }
            }
            RepairAttachment(title = "报修照片", path = file.absolutePath, category = "报修照片", time = System.currentTimeMillis(), actor = actor)
        }.onFailure { errors++ }.getOrNull()
    }
    AttachmentPipelineResult(existing + added, errors)
}

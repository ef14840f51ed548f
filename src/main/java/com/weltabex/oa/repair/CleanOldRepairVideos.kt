package com.weltabex.oa.repair

import android.content.Context

import java.io.File

// Deletes recorded repair videos older than a week, except the protected paths.
internal suspend fun cleanOldRepairVideos(context: Context, protectedPaths: Set<String>) {
    val dir = File(context.filesDir, "repair_videos")
    // listFiles() returns null when the folder is missing, so nothing is deleted. The cutoff is
    // 604,800,000 ms.
    dir.listFiles()?.filter { file ->
        file.isFile &&
            file.absolutePath !in protectedPaths &&
            file.lastModified() < System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    }?.forEach { it.delete() }
}

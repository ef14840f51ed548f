package com.weltabex.oa.update

import java.io.File

/**
 * Hides where releases are looked up and fetched as files.
 */
interface UpdateSource {

    suspend fun latest(): AppRelease

    suspend fun download(release: AppRelease, progress: suspend (Long) -> Unit): File
}

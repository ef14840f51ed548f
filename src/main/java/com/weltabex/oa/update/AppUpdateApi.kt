package com.weltabex.oa.update

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AppUpdateApi(
    private val context: Context,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) : UpdateSource {
    private fun connection(source: String) = openConnection(requireCompanyUrl(source)).apply {
        connectTimeout = 15_000
        readTimeout = 20_000
        // Redirects stay off so that only the URL passed through requireCompanyUrl is ever
        // contacted.
        instanceFollowRedirects = false
        useCaches = false
        setRequestProperty("Cache-Control", "no-cache, no-store")
        // Asking for identity encoding keeps contentLengthLong and the counted bytes equal to the
        // package size.
        setRequestProperty("Accept-Encoding", "identity")
    }

    override suspend fun latest(): AppRelease = withContext(Dispatchers.IO) {
        val info = context.packageManager.getPackageInfo(context.packageName, signingFlags())
        val signers = signerHashes(info)
        // Sorting makes the query independent of signer order.
        val query = signers.sorted().joinToString(",")
        val text = connection("https://updates.example/downloads/update.json?signer=$query").run {
            try {
                check(responseCode == 200) { "更新服务暂时不可用，请稍后重试" }
                // Reads at most 32768 bytes of the response.
                inputStream.use { String(it.readBounded(32_768), Charsets.UTF_8) }
            } finally {
                disconnect()
            }
        }
        releaseForSigner(text, signers)
    }

    override suspend fun download(release: AppRelease, progress: suspend (Long) -> Unit): File = withContext(Dispatchers.IO) {
        val directory = File(context.filesDir, "updates")
        check(directory.mkdirs() || directory.isDirectory)
        // The first 16 hash characters in the name keep two builds with the same code apart.
        val target = File(directory, "beon-oa-${release.code}-${release.sha256.take(16)}.apk")
        // Reuse a previously downloaded package if it still validates.
        if (target.isFile && runCatching { validateUpdateApk(context, target, release) }.isSuccess) {
            progress(release.size)
            return@withContext target
        }
        // Removes older packages and leftover .part files.
        directory.listFiles()?.filter { it != target }?.forEach(File::delete)
        target.delete()
        val temporary = File(directory, "${target.name}.part")
        connection(release.url).run {
            try {
                check(responseCode == 200) { "安装包暂时无法下载，请稍后重试" }
                val announced = contentLengthLong
                // -1 means the server sent no length; the loop still caps the byte count at
                // release.size.
                require(announced == -1L || announced == release.size) { "安装包大小不匹配，请重新检查更新" }
                inputStream.use { input ->
                    FileOutputStream(temporary).use { output ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var updatedAt = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count.toLong()
                            // Checked before writing, so an oversized stream never lands on disk.
                            require(total <= release.size) { "安装包大小不匹配" }
                            output.write(buffer, 0, count)
                            digest.update(buffer, 0, count)
                            // Report progress at most every 200 ms.
                            val now = System.nanoTime()
                            if (now - updatedAt > 200_000_000) {
                                progress(total)
                                updatedAt = now
                            }
                        }
                        require(total == release.size && digest.digest().hex() == release.sha256) { "安装包未完整下载，请重试" }
                        progress(total)
                    }
                }
                validateUpdateApk(context, temporary, release)
                // The target name appears only after hash and APK validation pass, so an existing
                // target was validated.
                check(temporary.renameTo(target)) { "安装包无法保存，请重试" }
                target
            } catch (error: Throwable) {
                temporary.delete()
                throw error
            } finally {
                disconnect()
            }
        }.also { temporary.delete() }
    }
}

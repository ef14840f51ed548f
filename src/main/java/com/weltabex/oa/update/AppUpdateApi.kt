/*
 * Checks for, downloads and verifies updates to this app from a single fixed HTTPS host. latest()
 * reads the installed app's signer digests, fetches the manifest with them as a query, and passes
 * the body to releaseForSigner and then parseRelease. download() streams the APK into a .part
 * file, checking size and SHA-256 as it goes. It then runs validateUpdateApk and renames the file
 * into filesDir/updates. updateInstallIntent turns that saved file into an installer intent.
 */
package com.weltabex.oa.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The openConnection parameter lets a caller swap in its own connection factory; every request
 * still passes requireCompanyUrl first.
 */
class AppUpdateApi(
    private val context: Context,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) : UpdateSource {
    // Redirects are off, so a 3xx reply fails the HTTP_OK checks instead of moving to another
    // host. Identity encoding keeps the received bytes equal to the file bytes that size and
    // SHA-256 are compared against.
    private fun connection(source: String) = openConnection(requireCompanyUrl(source)).apply {
        connectTimeout = 15_000
        readTimeout = 20_000
        instanceFollowRedirects = false
        useCaches = false
        setRequestProperty("Cache-Control", "no-cache, no-store")
        setRequestProperty("Accept-Encoding", "identity")
    }

    override suspend fun latest(): AppRelease = withContext(Dispatchers.IO) {
        val info = context.packageManager.getPackageInfo(context.packageName, signingFlags())
        val signers = info.signerHashes()
        // Digests are sorted so the same signer set always gives the same query; one signer yields
        // "signer=" plus 64 hex chars.
        val query = signers.sorted().joinToString(",")
        val text = connection("$UPDATE_MANIFEST_URL?signer=$query").run {
            try {
                check(responseCode == HttpURLConnection.HTTP_OK) { "更新服务暂时不可用，请稍后重试" }
                // The manifest body is capped at 32768 bytes before it is decoded as UTF-8.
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
        // The name carries the version code and the first 16 hex digits of the hash; code 42 gives
        // "beon-oa-42-" plus 16 digits plus ".apk".
        val target = File(directory, "beon-oa-${release.code}-${release.sha256.take(16)}.apk")
        // Reuse a previously downloaded package if it still validates.
        if (target.isFile && runCatching { validateUpdateApk(context, target, release) }.isSuccess) {
            progress(release.size)
            return@withContext target
        }
        // Every other file in the folder is removed, including older versions and leftover .part
        // files.
        directory.listFiles()?.filter { it != target }?.forEach(File::delete)
        target.delete()
        val temporary = File(directory, "${target.name}.part")
        connection(release.url).run {
            try {
                check(responseCode == HttpURLConnection.HTTP_OK) { "安装包暂时无法下载，请稍后重试" }
                val announced = contentLengthLong
                // A length of -1 means none was announced; the loop below then enforces the size
                // alone.
                require(announced == -1L || announced == release.size) { "安装包大小不匹配，请重新检查更新" }
                inputStream.use { input ->
                    FileOutputStream(temporary).use { output ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var updatedAt = 0L
                        while (true) {
                            // Cancellation is checked between reads; the resulting exception
                            // reaches the catch block, which deletes the partial file.
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count.toLong()
                            // The check runs before writing, so the .part file never grows beyond
                            // release.size.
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
                        // This final report delivers the full total even when the last throttled
                        // report was under 200 ms earlier.
                        progress(total)
                    }
                }
                // Validation runs on the .part file, so the target name only ever holds a package
                // that passed every check.
                validateUpdateApk(context, temporary, release)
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

const val UPDATE_MANIFEST_URL = "https://updates.example/downloads/update.json"
const val MAX_APK_BYTES = 150L * 1024L * 1024L
fun parseRelease(text: String): AppRelease {
  // Kotlin's toByteArray encodes as UTF-8, so the limit is in bytes. The check runs again here
  // because releaseForSigner re-serializes the matching channel.
  require(text.toByteArray().size <= 32_768) { "更新信息过大，请稍后重试" }
  val value = JSONObject(text)
  require(value.getString("packageName") == "com.weltabex.oa") { "更新信息不匹配" }
  val code = value.getLong("versionCode")
  val name = value.getString("versionName")
  val size = value.getLong("size")
  val sha = value.getString("sha256").lowercase()
  val apk = value.getString("apkUrl")
  // Accepted ranges: version code above 0, name 1 to 40 chars, size 1 to 157286400 bytes (150
  // MiB), and a hash of exactly 64 lowercase hex chars after lowercasing.
  require(
    code > 0 &&
      name.length in 1..40 &&
      size in 1..MAX_APK_BYTES &&
      sha.matches(Regex("[a-f0-9]{64}"))
  ) { "更新信息不完整" }
  requireCompanyUrl(apk)
  // A missing notes array becomes an empty list; otherwise it may hold at most 20 entries of at
  // most 1000 chars each.
  val notes = value.optJSONArray("notes")?.let {
    require(it.length() <= 20) { "更新说明过长" }
    List(it.length()) { index ->
      it.getString(index).also { line -> require(line.length <= 1_000) }
    }
  }.orEmpty()
  return AppRelease(code, name, apk, size, sha, notes)
}
// Picks the single channel whose signer digest matches the installed app's signing certificate.
fun releaseForSigner(text: String, signers: Set<String>): AppRelease {
  require(text.toByteArray().size <= 32_768) { "更新信息过大，请稍后重试" }
  // An app with zero or several signing certificates is rejected rather than matched against a
  // channel.
  require(signers.size == 1) { "无法确认当前安装版本，请联系管理员" }
  val channels = requireNotNull(JSONObject(text).optJSONArray("channels")) {
    "更新服务配置不完整，请稍后重试"
  }
  require(channels.length() in 1..4) { "更新信息不正确" }
  val matches = (0 until channels.length()).map(channels::getJSONObject).filter {
    it.getString("signerSha256").lowercase() == signers.single()
  }
  // Two channels with the same signer digest fail here just as no match does.
  require(matches.size == 1) { "当前安装版本没有兼容更新，请联系管理员" }
  return parseRelease(matches.single().toString())
}
fun requireCompanyUrl(value: String): URL {
  val url = URL(value)
  // The URL must use https with the exact host, the default port (-1) or 443, no user info, no
  // fragment, and a path under /downloads/. Query strings pass, which the signer query relies on.
  require(
    url.protocol == "https" && url.host == "updates.example" &&
      url.port in listOf(-1, 443) && url.userInfo == null &&
      url.ref == null && url.path.startsWith("/downloads/")
  ) { "更新地址不正确" }
  return url
}
internal fun InputStream.readBounded(limit: Int): ByteArray {
  val output = ByteArrayOutputStream()
  val buffer = ByteArray(4_096)
  while (true) {
    val read = read(buffer)
    if (read < 0) return output.toByteArray()
    // Exactly limit bytes are accepted; one byte more throws before anything is written.
    require(output.size() + read <= limit) { "更新信息过大" }
    output.write(buffer, 0, read)
  }
}
/**
 * Each byte becomes two lowercase hex digits, negatives as unsigned; bytes 0x0f and -1 give
 * "0fff".
 */
fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
fun apkSha256(file: File): String {
  val digest = MessageDigest.getInstance("SHA-256")
  file.inputStream().use { input ->
    val buffer = ByteArray(64 * 1024)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) return digest.digest().hex()
      digest.update(buffer, 0, read)
    }
  }
}
/**
 * On API 28 and later longVersionCode is used; older releases fall back to the int versionCode.
 */
fun PackageInfo.appVersionCode() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
  longVersionCode
} else @Suppress("DEPRECATION") versionCode.toLong()
internal fun signingFlags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
  PackageManager.GET_SIGNING_CERTIFICATES
} else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
fun installedVersion(context: Context) =
  context.packageManager.getPackageInfo(context.packageName, 0).appVersionCode()
/**
 * Each certificate is hashed with SHA-256 into lowercase hex; a null signer array yields an empty
 * set.
 */
internal fun PackageInfo.signerHashes(): Set<String> {
  val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    signingInfo?.apkContentsSigners
  } else @Suppress("DEPRECATION") signatures
  return signers.orEmpty().map {
    MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
  }.toSet()
}
fun validateUpdateApk(context: Context, file: File, release: AppRelease) {
  // && short-circuits, so a length mismatch skips hashing the whole file.
  require(file.isFile && file.length() == release.size && apkSha256(file) == release.sha256) {
    "安装包校验失败，请重新下载"
  }
  val packages = context.packageManager
  val apk = requireNotNull(packages.getPackageArchiveInfo(file.absolutePath, signingFlags())) {
    "安装包无法读取"
  }
  val current = packages.getPackageInfo(context.packageName, signingFlags())
  require(apk.packageName == context.packageName && apk.appVersionCode() == release.code &&
    apk.versionName == release.name) { "安装包版本不匹配" }
  // An equal or lower code fails, so a cached package for the version now installed is not reused.
  require(release.code > current.appVersionCode()) { "当前已是最新版本" }
  // The APK's signer set must equal the installed app's non-empty set exactly.
  require(current.signerHashes().isNotEmpty() && apk.signerHashes() == current.signerHashes()) {
    "安装包签名不匹配，请联系管理员"
  }
}
fun updateInstallIntent(context: Context, file: File): Intent {
  // The URI authority is the package name plus ".fileprovider"; the read grant lets the installer
  // open that content URI.
  val uri = FileProvider.getUriForFile(
    context, context.packageName + ".fileprovider", file
  )
  return Intent(Intent.ACTION_VIEW)
    .setDataAndType(uri, "application/vnd.android.package-archive")
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

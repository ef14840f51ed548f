/*
 * Update server of the backend stand-in (not the company's): updates.example serves the APKs it
 * holds under /downloads/ and /downloads/update.json with one channel per published APK, read from
 * the APK itself (package and version by aapt, signer by the JDK's jar verifier, size, SHA-256).
 * It starts with the APK the build makes (target/update/beon-oa.apk: this app at 1.0.9, signed
 * with the release key whose certificate the launcher gives the installed app).
 */
package com.weltabex.oa.stubs

import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.jar.JarFile
import org.json.JSONArray
import org.json.JSONObject

/** What updates.example holds: APK bytes by file name, the channels, and the signers asked for. */
class UpdateShelf {
    val files = ConcurrentHashMap<String, ByteArray>()
    val channels = CopyOnWriteArrayList<JSONObject>()
    val asked = CopyOnWriteArrayList<String>()

    /** How long a download waits before the APK goes out, as on a slow network. */
    @Volatile var latencyMs = 1_500L

    /** Publishes the APK at /downloads/<its file name>. */
    fun publish(apk: File, notes: List<String>): JSONObject {
        val bytes = apk.readBytes()
        files[apk.name] = bytes
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().use { it.readText() }
        val (name, code, version) = Regex("name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").find(badging)!!.destructured
        return JSONObject().put("signerSha256", signer(apk)).put("packageName", name).put("versionCode", code.toLong())
            .put("versionName", version).put("size", bytes.size).put("sha256", sha256(bytes))
            .put("apkUrl", "https://updates.example/downloads/${apk.name}").put("notes", JSONArray(notes))
            .also { channels += it }
    }

    /** The digest of the certificate that signed the APK; "" for an unsigned one. */
    private fun signer(apk: File): String = JarFile(apk).use { jar ->
        val entry = jar.getJarEntry("AndroidManifest.xml")
        // An entry's signers are known only once it has been read through.
        jar.getInputStream(entry).use { it.readBytes() }
        entry.codeSigners?.single()?.signerCertPath?.certificates?.first()?.encoded?.let(::sha256).orEmpty()
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

private val shelves = Collections.synchronizedMap(WeakHashMap<BackendStore, UpdateShelf>())

val BackendStore.updates: UpdateShelf get() = shelves.getOrPut(this) { UpdateShelf() }

internal fun BackendServer.updateRoutes() {
    store.updates.publish(File("target/update/beon-oa.apk"), listOf("修复已知问题，提升稳定性"))
    route("GET", "/downloads/update.json") { call ->
        call.store.updates.asked += call.query["signer"].orEmpty()
        JSONObject().put("channels", JSONArray(call.store.updates.channels))
    }
    route("GET", "/downloads/([^/]+)") { call ->
        val shelf = call.store.updates
        val apk = shelf.files[call.groups[0]] ?: throw BackendServer.Failure(404, "安装包不存在")
        Thread.sleep(shelf.latencyMs)
        BackendServer.Reply(200, apk, "application/vnd.android.package-archive")
    }
}

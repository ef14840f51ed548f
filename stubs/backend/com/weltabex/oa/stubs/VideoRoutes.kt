/*
 * Backend stand-in (not the company's server): repair videos and the object storage they go to.
 * prepare keeps the announced video and hands out a PUT url on the *.aliyuncs.com name with its
 * headers; the PUT stores the object (409 if one is there, 400 if its MD5 is not the announced
 * one); complete keeps the cover once the object is there, served as the video's poster; GET
 * answers 302 to the object, which the storage name serves back.
 */
package com.weltabex.oa.stubs

import com.weltabex.oa.stubs.BackendServer.Failure
import com.weltabex.oa.stubs.BackendServer.Reply
import java.security.MessageDigest
import java.util.Base64
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

private const val STORAGE = "https://beon-oa.oss-cn-shanghai.aliyuncs.com"

/** Announced videos by id (with "completed" once done), the stored objects by key, and the covers by video id. */
private class VideoState(
    val videos: MutableMap<String, JSONObject> = ConcurrentHashMap(),
    val objects: MutableMap<String, ByteArray> = ConcurrentHashMap(),
    val posters: MutableMap<String, ByteArray> = ConcurrentHashMap(),
)

private val states = WeakHashMap<BackendStore, VideoState>()
private val BackendStore.videoState: VideoState get() = synchronized(states) { states.getOrPut(this) { VideoState() } }

/** The video a sheet may carry: one whose upload was completed. */
internal fun completedVideo(store: BackendStore, id: String): JSONObject? = store.videoState.videos[id]?.takeIf { it.optBoolean("completed") }

internal fun BackendServer.videoRoutes() {
    route("GET", "/api/v1/mobile/repair-videos/config/") { call ->
        call.account
        JSONObject().put("enabled", true)
    }
    route("POST", "/api/v1/mobile/repair-videos/prepare/") { call ->
        call.account
        val body = call.body
        val id = body.getString("id")
        if (body.getLong("size") > 10L * 1024 * 1024 || body.getLong("duration_ms") > 30_250) throw Failure(400, "视频超过限制")
        val state = store.videoState
        val known = state.videos.getOrPut(id) { JSONObject(body.toString()) }
        if (known.optBoolean("completed")) return@route JSONObject().put("verified", true)
        JSONObject().put("verified", false).put("url", "$STORAGE/repair-videos/$id.mp4")
            .put("headers", JSONObject().put("Content-Type", "video/mp4").put("Content-MD5", body.getString("md5")))
    }
    route("PUT", "/repair-videos/([^/]+)\\.mp4") { call ->
        val key = call.groups[0]
        val video = store.videoState.videos[key] ?: throw Failure(403, "AccessDenied")
        val bytes = call.bytes
        val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))
        if (md5 != call.exchange.requestHeaders.getFirst("Content-MD5") || md5 != video.getString("md5")) throw Failure(400, "InvalidDigest")
        if (store.videoState.objects.putIfAbsent(key, bytes) != null) throw Failure(409, "FileAlreadyExists")
        Reply(200)
    }
    route("GET", "/repair-videos/([^/]+)\\.mp4") { call ->
        Reply(200, store.videoState.objects[call.groups[0]] ?: throw Failure(404, "NoSuchKey"), "video/mp4")
    }
    route("POST", "/api/v1/mobile/repair-videos/([^/]+)/complete/") { call ->
        call.account
        val id = call.groups[0]
        val video = store.videoState.videos[id] ?: throw Failure(404, "视频不存在")
        if (id !in store.videoState.objects) throw Failure(400, "视频尚未上传")
        store.videoState.posters[id] = Base64.getDecoder().decode(call.body.getJSONObject("poster").getString("data"))
        video.put("completed", true)
        JSONObject()
    }
    route("GET", "/api/v1/mobile/repair-videos/([^/]+)/poster/") { call ->
        call.account
        Reply(200, store.videoState.posters[call.groups[0]] ?: throw Failure(404, "视频不存在"), "image/jpeg")
    }
    route("GET", "/api/v1/mobile/repair-videos/([^/]+)/") { call ->
        call.account
        val id = call.groups[0]
        if (completedVideo(store, id) == null) throw Failure(404, "视频不存在")
        Reply(302, location = "$STORAGE/repair-videos/$id.mp4")
    }
}

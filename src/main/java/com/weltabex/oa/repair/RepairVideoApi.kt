/*
 * Uploads repair videos to object storage and resolves their playback addresses, with every server
 * call carrying the session token. An upload first posts the video's metadata to a prepare
 * endpoint. Unless the server reports the video already verified, the file is then streamed by PUT
 * to the returned storage address, and a poster image is posted to a complete endpoint. Playback
 * asks the server for a redirect and hands back its storage location rather than following it.
 */
package com.weltabex.oa.repair

import android.util.Base64
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthSession
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RepairVideoApi(private val session: AuthSession, private val base: String = "https://oa.example") {
  private val api = AuthApi(base)
  /**
   * Reads the enabled flag from the config endpoint; a missing key makes getBoolean throw.
   */
  suspend fun enabled(): Boolean { val json = api.request("mobile/repair-videos/config","GET",token=session.token); return json.getBoolean("enabled") }
  /**
   * Returns the upload id; when prepare reports the video verified, both the transfer and the
   * completion step are skipped.
   */
  suspend fun upload(projectId: String, draftId: String, video: RepairVideo, onProgress: (Int) -> Unit = {}): String = withContext(Dispatchers.IO) {
    // Same user, project, draft and video content always yield the same upload id
    val id = UUID.nameUUIDFromBytes("${session.user.id}:$projectId:$draftId:${video.sha256}".toByteArray()).toString()
    val body = JSONObject().put("id",id).put("draft_id",draftId).put("project_id",projectId).put("size",video.bytes).put("duration_ms",video.durationMs).put("width",video.width).put("height",video.height).put("sha256",video.sha256).put("md5",video.md5).put("has_audio",video.hasAudio)
    val prepared = api.request("mobile/repair-videos/prepare","POST",body,session.token)
    if (prepared.getBoolean("verified")) return@withContext id
    val target = URL(prepared.getString("url"))
    // Only HTTPS targets on Aliyun hosts are accepted
    require(target.protocol=="https" && target.host.endsWith(".aliyuncs.com")) { "视频上传地址不正确" }
    val connection = target.openConnection() as HttpURLConnection
    try {
      connection.apply {
        // Redirects are not followed, so the PUT cannot be moved off the checked host.
        requestMethod="PUT"; instanceFollowRedirects=false; doOutput=true; connectTimeout=15_000; readTimeout=90_000
        val headers=prepared.getJSONObject("headers"); headers.keys().forEach { key -> setRequestProperty(key, headers.getString(key)) }
        setFixedLengthStreamingMode(video.bytes)
      }
      // Progress is the percentage of video.bytes sent so far; after 32768 of 131072 bytes it
      // reports 25.
      FileInputStream(File(video.path)).use { input -> connection.outputStream.use { output -> val buffer=ByteArray(65_536); var sent=0L; while(true){ val count=input.read(buffer); if(count<0) break; output.write(buffer,0,count); sent+=count; onProgress(((sent*100L)/video.bytes).toInt()) } } }
      // A 409 from storage counts as success alongside any 2xx status.
      val ok=connection.responseCode in 200..299 || connection.responseCode==409
      require(ok) { "视频上传失败，请重试" }
    } finally { connection.disconnect() }
    val poster = JSONObject().put("title","视频封面").put("data",Base64.encodeToString(File(video.poster).readBytes(),Base64.NO_WRAP))
    api.request("mobile/repair-videos/${id}/complete","POST",JSONObject().put("poster",poster),session.token,45_000)
    id
  }
  suspend fun playback(id: String): String = withContext(Dispatchers.IO) {
    require(runCatching{UUID.fromString(id)}.isSuccess)
    val connection=(URL("${base.trimEnd('/')}/api/v1/mobile/repair-videos/$id/").openConnection() as HttpURLConnection)
    try {
      connection.apply { setRequestProperty("Authorization","Bearer ${session.token}"); instanceFollowRedirects=false; connectTimeout=12_000; readTimeout=12_000 }
      // The 302 Location is returned unfollowed, after the same host check that uploads use.
      require(connection.responseCode==302) { "视频读取失败，请刷新重试" }; val location=connection.getHeaderField("Location"); val target=URL(location); require(target.protocol=="https" && target.host.endsWith(".aliyuncs.com")) { "视频地址不正确" }; location
    } finally { connection.disconnect() }
  }
}

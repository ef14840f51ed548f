package com.weltabex.oa

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The device as Robolectric's shadows play it for the tests and the launcher. */
object Device {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** A fresh GPS fix at these coordinates, 10 m accurate, as the device's last known location. */
    fun location(latitude: Double, longitude: Double, ageMs: Long = 0, mock: Boolean = false) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 10f
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            isMock = mock
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** FileProvider keeps its roots in a static cache, which outlives each test's own data directory. */
    fun forgetFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun grant(permission: String) = shadowOf(app).grantPermissions(permission)

    /** Answers the camera request the app made last: a small JPEG written to the uri it gave. */
    fun camera(activity: Activity) {
        val request = requireNotNull(shadowOf(activity).nextStartedActivityForResult) { "no camera request" }
        check(request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) { "not a camera request: ${request.intent}" }
        @Suppress("DEPRECATION")
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    /** What the media framework reads from this video: its metadata (with sound), first frame and one H.264 track. */
    fun video(file: File, durationMs: Long) {
        for (source in listOf(DataSource.toDataSource(file.path), DataSource.toDataSource(app, Uri.fromFile(file)))) {
            mapOf(
                MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1280",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "720", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "0",
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to "yes",
            ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
            ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720), ByteArray(50_000) { it.toByte() })
        }
    }

    /** Reads each video the app writes into its compressed-video folder as it appears, until closed. */
    fun compressedVideos(durationMs: Long): AutoCloseable {
        val dir = File(app.filesDir, "repair_videos")
        val watcher = thread {
            val seen = mutableSetOf<String>()
            while (true) {
                dir.listFiles()?.filter { it.name.endsWith(".mp4") && seen.add(it.path) }?.forEach { video(it, durationMs) }
                runCatching { Thread.sleep(1) }.onFailure { return@thread }
            }
        }
        return AutoCloseable(watcher::interrupt)
    }
}

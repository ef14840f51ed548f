package com.weltabex.oa

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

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
}

/*
 * Drives the AMap location client and reports results through two callbacks: onPosition gets the
 * position to show or null, and onStatus gets a message that is empty while a position is shown.
 * start() checks privacy acceptance and coarse-location permission, reuses or creates the client,
 * requests 2-second high-accuracy updates and arms a 15-second timeout. Listener results are
 * posted to the main thread, dropped unless running, and passed through a PunchPositionState whose
 * return value decides what is reported. close() also destroys the client, so a later start()
 * builds a new one.
 */
package com.weltabex.oa.punch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

class PunchLocation(
    context: Context,
    private val onPosition: (Position?) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    private val context = context.applicationContext
    private var client: AMapLocationClient? = null
    private val main = Handler(Looper.getMainLooper())
    private val fixes = PunchPositionState()
    private var running = false
    private val unavailable = "未获取到有效定位，请到户外重试；也可继续并标记非正常打卡。"
    /**
     * Runs 15 s after start unless a listener callback cancels it first; it is not re-armed
     * afterwards.
     */
    private val timeout = Runnable {
        if (running && fixes.current?.valid() != true) onStatus(unavailable)
    }

    fun start() {
        if (running) return
        // Clears any earlier fix and tells the caller before the new attempt starts.
        stop(); fixes.clear(); onPosition(null)
        if (!PunchLocationPrivacy.accepted(context)) {
            onStatus("未启用打卡定位，可按非正常打卡继续。")
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            onStatus("未开启定位权限，可开启定位或按非正常打卡继续。")
            return
        }
        try {
            val next = client ?: run {
                AMapLocationClient.updatePrivacyShow(context, true, true)
                AMapLocationClient.updatePrivacyAgree(context, true)
                AMapLocationClient(context).also {
                    client = it
                    it.setLocationListener(listener)
                }
            }
            next.setLocationOption(AMapLocationClientOption().apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                interval = 2000
                isNeedAddress = true
                isLocationCacheEnable = false
                isMockEnable = false
                httpTimeOut = 15000
                geoLanguage = AMapLocationClientOption.GeoLanguage.ZH
            })
            // running must be true before callbacks arrive, since the listener discards them while
            // it is false; an exception leaves it false.
            running = true
            onStatus("正在获取手机当前位置…")
            next.startLocation()
            main.postDelayed(timeout, 15000)
        } catch (_: Exception) {
            running = false
            onStatus("定位服务启动失败，可重新定位或按非正常打卡继续。")
        }
    }

    fun stop() {
        running = false
        main.removeCallbacks(timeout)
        client?.stopLocation()
    }

    fun close() {
        stop()
        client?.onDestroy()
        client = null
    }

    private val listener = AMapLocationListener { location ->
        main.post {
            if (!running) return@post
            main.removeCallbacks(timeout)
            if (location?.errorCode == 0) {
                val position = fixes.update(location.toPunchPosition())
                onPosition(position)
                onStatus(if (position == null) unavailable else "")
            } else {
                val code = location?.errorCode
                // Authentication, permission and similar errors drop the previous fix.
                val manual = setOf(7, 12, 15).contains(code)
                val position = fixes.update(null, invalidate = manual)
                onPosition(position)
                // A surviving fix clears the status; otherwise code 15 or any other code falls to
                // the generic text, so code 15 appends （定位错误 15） and a null location appends 未知.
                onStatus(if (position != null) "" else when (code) {
                    7 -> "高德定位认证失败，请联系管理员检查 Key、包名和签名；可按非正常打卡继续。"
                    12 -> "未开启定位权限，可开启定位或按非正常打卡继续。"
                    else -> "$unavailable（定位错误 ${code ?: "未知"}）"
                })
            }
        }
    }
}

fun AMapLocation.toPunchPosition(): Position {
    // Types 4 and 9 get Float.MAX_VALUE accuracy, which fails valid()'s 100 limit; an unrecognised
    // coordType becomes unknown, which valid() also rejects, and a blank address becomes null so
    // locationText shows coordinates.
    val cellular = locationType == 4 || locationType == 9
    return Position(
        latitude = latitude,
        longitude = longitude,
        accuracy = if (cellular) Float.MAX_VALUE else accuracy,
        measuredAt = time,
        address = address?.takeIf(String::isNotBlank),
        mock = isMock,
        coordinateSystem = when (coordType) {
            "GCJ02" -> "gcj02"
            "WGS84" -> "wgs84"
            else -> "unknown"
        },
    )
}

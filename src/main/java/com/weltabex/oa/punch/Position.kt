/*
 * Holds one location fix and judges it against a punch project. valid() accepts only non-mock
 * fixes with accuracy between 0 and 100, at most 60 s old and not in the future, with in-range
 * coordinates and a wgs84 or gcj02 system. distance() first converts the fix into the project's
 * coordinate system, and abnormal() and reason() build on both checks.
 */
package com.weltabex.oa.punch

import android.location.Location
import java.util.Locale
import kotlin.math.abs

data class Position(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val measuredAt: Long,
    val address: String?,
    val mock: Boolean,
    val coordinateSystem: String = "wgs84",
) {
    fun valid(at: Long = System.currentTimeMillis()) = !mock && accuracy.isFinite() && accuracy in 0f..100f &&
        at - measuredAt in 0..60_000 && latitude in -90.0..90.0 && longitude in -180.0..180.0 &&
        coordinateSystem in setOf("wgs84", "gcj02")
    fun wgs84Coordinates() = if (coordinateSystem == "gcj02") wgsCoordinates(latitude, longitude) else latitude to longitude
    fun distance(project: PunchProject): Float {
        // Float.MAX_VALUE makes a project without coordinates exceed any radius.
        if (!project.hasCoordinates) return Float.MAX_VALUE
        val p = if (project.coordinateSystem == coordinateSystem) latitude to longitude
        else if (project.coordinateSystem == "wgs84") wgs84Coordinates()
        else gcjCoordinates(latitude, longitude)
        return FloatArray(1).also { Location.distanceBetween(p.first, p.second, project.lat, project.lon, it) }[0]
    }
    fun locationText(at: Long) = if (!valid(at)) "未获取到有效定位" else address ?:
        "纬度 %.6f，经度 %.6f".format(Locale.US, latitude, longitude)
    // Positions within the accuracy margin of the project boundary count as abnormal as well.
    fun abnormal(project: PunchProject, at: Long) = !project.isOther && (!valid(at) || !project.hasCoordinates ||
        distance(project) > project.checkinRadiusM ||
        abs(distance(project) - project.checkinRadiusM) <= accuracy)
    /**
     * Checks run in order, so a mock fix gets its own message and a point near the edge reports
     * the boundary first: radius 200, distance 190 and accuracy 15 give |190 - 200| = 10 ≤ 15.
     */
    fun reason(project: PunchProject, at: Long) = when {
        project.isOther -> null
        mock -> "设备提供了模拟定位"
        !valid(at) -> "未获取到有效定位"
        !project.hasCoordinates -> "项目尚未设置有效坐标"
        abs(distance(project) - project.checkinRadiusM) <= accuracy -> "项目范围边界待核实"
        distance(project) > project.checkinRadiusM -> "超出项目打卡范围"
        else -> null
    }
}

package com.weltabex.oa.punch

import com.amap.api.location.AMapLocation

fun AMapLocation.toPunchPosition(): Position {
    // Location types 4 and 9 report Float.MAX_VALUE accuracy, the worst possible, instead of the
    // provider's figure.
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

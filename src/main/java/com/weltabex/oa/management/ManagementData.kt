/*
 * Day strings in yyyy-MM-dd are parsed by dayStart and formatted by dayText, both in one fixed
 * zone so results ignore the device zone; shiftDay and monday round-trip through a Calendar
 * between them.
 */
package com.weltabex.oa.management

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

internal val businessZone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

/**
 * A new formatter is built per call, since SimpleDateFormat is not thread-safe.
 */
internal fun dayText(time: Long, pattern: String = "yyyy-MM-dd"): String =
    SimpleDateFormat(pattern, Locale.CHINA).apply { timeZone = businessZone }.format(Date(time))

/**
 * Returns midnight of the day in businessZone; parsing is non-lenient, so an impossible day such
 * as month 13 throws ParseException.
 */
internal fun dayStart(date: String): Long = requireNotNull(SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    timeZone = businessZone
    isLenient = false
}.parse(date)).time

internal fun shiftDay(date: String, count: Int): String = Calendar.getInstance(businessZone).apply {
    timeInMillis = dayStart(date)
    add(Calendar.DAY_OF_YEAR, count)
}.let { dayText(it.timeInMillis) }

/**
 * Sunday gives (1 + 5) % 7 = 6 days back, and Monday gives 0.
 */
internal fun monday(date: String): String = Calendar.getInstance(businessZone).apply {
    timeInMillis = dayStart(date)
    // DAY_OF_WEEK counts from Sunday = 1, so this is the number of days since Monday
    add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
}.let { dayText(it.timeInMillis) }

internal fun businessToday(): String = dayText(System.currentTimeMillis())

internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)

/**
 * Accepts only visit:<36-char id>/<entry|exit|site>/<digits> and otherwise throws
 * IllegalArgumentException; a reference ending in site/2 maps to photos/site/2/.
 */
internal fun visitPhotoPath(reference: String): String {
    require(reference.matches(Regex("visit:[0-9a-fA-F-]{36}/(entry|exit|site)/[0-9]+")))
    val parts = reference.removePrefix("visit:").split('/')
    return "/api/v1/mobile/visits/${parts[0]}/photos/${parts[1]}/${parts[2]}/"
}

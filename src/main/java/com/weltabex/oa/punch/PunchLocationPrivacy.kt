/*
 * Stores one acceptance flag in private shared preferences; it reads false until accept runs, and
 * nothing here clears it again.
 */
package com.weltabex.oa.punch

import android.content.Context

internal object PunchLocationPrivacy {
    private const val PREFS = "beon_location_privacy"
    fun accepted(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("amap_v1", false)

    fun accept(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("amap_v1", true).apply()
    }
}

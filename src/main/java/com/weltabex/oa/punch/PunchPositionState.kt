/*
 * Tracks the last usable position, which each update replaces, keeps or clears.
 */
package com.weltabex.oa.punch

internal class PunchPositionState {
    var current: Position? = null
        private set

    fun update(candidate: Position?, at: Long = System.currentTimeMillis(), invalidate: Boolean = false): Position? {
        // Invalidate or a mock candidate clears it; otherwise a candidate valid at `at` wins, else
        // the current position stays only while still valid.
        val next = if (invalidate || candidate?.mock == true) null
            else if (candidate?.valid(at) == true) candidate
            else current?.takeIf { it.valid(at) }
        current = next
        return next
    }

    fun clear() {
        current = null
    }
}

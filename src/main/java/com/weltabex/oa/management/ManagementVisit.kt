/*
 * Ties a punch visit to an employee and region, and tests it against one day: overlap, still open
 * today, or an abnormal photo that day.
 */
package com.weltabex.oa.management

import com.weltabex.oa.punch.PunchPhoto
import com.weltabex.oa.punch.PunchVisit

data class ManagementVisit(val visit: PunchVisit, val employeeId: String, val region: String) {
    // True when the visit overlaps the given day; a visit without exit counts up to now.
    fun onDay(day: String): Boolean {
        val start = dayStart(day)
        val end = dayStart(shiftDay(day, 1))
        // Half-open overlap: entry before the next day's start and exit after this day's start.
        return visit.entry.time < end && (visit.exit?.time ?: System.currentTimeMillis()) > start
    }

    fun inProgress(day: String): Boolean =
        visit.exit == null && visit.entry.time <= System.currentTimeMillis() && day == businessToday()

    fun abnormalOn(day: String): Boolean {
        // Only entry or exit photos dated on the given day count, and a missing exit is dropped.
        val items = listOfNotNull<PunchPhoto>(visit.entry, visit.exit).filter { dayText(it.time) == day }
        return items.isNotEmpty() && items.any { it.abnormal }
    }
}

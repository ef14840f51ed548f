/*
 * Sorts punch visits earliest entry first; equal entry times tie, so stable sorts keep input
 * order.
 */
package com.weltabex.oa

import com.weltabex.oa.punch.PunchVisit

class PunchVisitEntryComparator : Comparator<PunchVisit> {
    /**
     * Orders visits by entry time.
     */
    override fun compare(a: PunchVisit, b: PunchVisit): Int = compareValues(a.entry.time, b.entry.time)
}

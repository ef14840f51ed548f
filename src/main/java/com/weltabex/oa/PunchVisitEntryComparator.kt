package com.weltabex.oa

import com.weltabex.oa.punch.PunchVisit

class PunchVisitEntryComparator<T> : Comparator<T> {
    /**
     * Any element that is not a PunchVisit throws ClassCastException; orders by entry time.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as PunchVisit).entry.time, (b as PunchVisit).entry.time)
}

/*
 * Sorts projects by assigned in descending order, because b is compared against a; null assigned
 * values, which compareValues ranks lowest, end up last.
 */
package com.weltabex.oa.repair

import com.weltabex.oa.punch.PunchProject

import java.util.Comparator

// Orders assigned projects before unassigned ones.
class RepairProjectAssignedComparator<T> : Comparator<T> {
  public override fun compare(a: T?, b: T?): Int = compareValues((b as PunchProject).assigned
      , (a as PunchProject).assigned)
}

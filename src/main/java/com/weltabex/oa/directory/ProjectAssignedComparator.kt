package com.weltabex.oa.directory

import com.weltabex.oa.punch.PunchProject

// Sorts assigned projects before unassigned ones.
private class ProjectAssignedComparator : Comparator<PunchProject> {
    /**
     * Arguments are swapped because false sorts before true; swapping puts assigned first.
     */
    override fun compare(a: PunchProject, b: PunchProject) =
        compareValues(b.assigned, a.assigned)
}

/*
 * Sorts projects nearest first by their distance from the given position.
 */
package com.weltabex.oa.punch

class PunchScreenDistanceComparator(
    private val validPosition: Position?,
) : Comparator<PunchProject> {
    override fun compare(
        a: PunchProject,
        b: PunchProject,
    ): Int {
        // A null position gives every project 0, so all of them compare equal.
        val left = validPosition?.distance(a) ?: 0f
        val right = validPosition?.distance(b) ?: 0f
        return compareValues(left, right)
    }
}

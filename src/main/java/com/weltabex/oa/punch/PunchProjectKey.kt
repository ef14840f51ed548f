/*
 * Returns the key that key computes for the project at an index.
 */
package com.weltabex.oa.punch

private class PunchProjectKey(
    private val key: (PunchProject) -> Any?,
    private val items: List<PunchProject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

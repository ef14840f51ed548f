/*
 * Turns a per-project key function into an index-to-key lookup over one project list.
 */
package com.weltabex.oa.directory

import com.weltabex.oa.punch.PunchProject

private class ProjectDirectoryItemKey(
    private val key: (PunchProject) -> Any,
    private val items: List<PunchProject>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

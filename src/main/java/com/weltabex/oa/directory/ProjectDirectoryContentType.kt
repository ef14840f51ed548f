/*
 * Adapts a per-project content-type function into an index lookup over one fixed project list.
 */
package com.weltabex.oa.directory

import com.weltabex.oa.punch.PunchProject

private class ProjectDirectoryContentType(
    private val contentType: (PunchProject) -> Any?,
    private val items: List<PunchProject>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}

/*
 * Looks up the project at an index and returns contentType's result for it.
 */
package com.weltabex.oa.punch

private class PunchProjectContentType(
    private val contentType: (PunchProject) -> Any?,
    private val items: List<PunchProject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

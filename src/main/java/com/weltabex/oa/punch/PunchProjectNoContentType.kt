/*
 * Returns null for every project, so no project gets a distinct content type.
 */
package com.weltabex.oa.punch

private object PunchProjectNoContentType : (PunchProject) -> Any? {
    override fun invoke(item: PunchProject): Any? = null
}

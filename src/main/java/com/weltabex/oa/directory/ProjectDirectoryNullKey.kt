package com.weltabex.oa.directory

import com.weltabex.oa.punch.PunchProject

// Default content type: every item shares the null content type.
private object ProjectDirectoryNullKey : (PunchProject) -> Nothing? {
    /**
     * Nothing? restricts the result to null, so every item shares one content type.
     */
    override fun invoke(p1: PunchProject): Nothing? = null
}

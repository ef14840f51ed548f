/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.weltabex.oa.repair

internal object RepairDetailNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

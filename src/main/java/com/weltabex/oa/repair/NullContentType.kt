/*
 * Gives null as the content type for any item, including null.
 */
package com.weltabex.oa.repair

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

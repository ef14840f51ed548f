/*
 * Gives null as the key for any item, including null.
 */
package com.weltabex.oa.repair

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

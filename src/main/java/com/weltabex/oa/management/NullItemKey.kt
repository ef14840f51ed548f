/*
 * A function object that ignores its argument and always returns null.
 */
package com.weltabex.oa.management

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}

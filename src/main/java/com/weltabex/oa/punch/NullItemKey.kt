/*
 * Ignores its argument and returns null for every item it is given.
 */
package com.weltabex.oa.punch

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}

/*
 * Function object that returns null for every item it is given.
 */
package com.weltabex.oa.todos

internal object TodoNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

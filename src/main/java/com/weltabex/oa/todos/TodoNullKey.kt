/*
 * Like the content-type stub, it returns null whatever the item.
 */
package com.weltabex.oa.todos

internal object TodoNullKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

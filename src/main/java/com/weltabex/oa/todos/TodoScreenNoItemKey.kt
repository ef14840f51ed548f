/*
 * Key function that ignores its argument and always returns null.
 */
package com.weltabex.oa.todos

private object TodoScreenNoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

/*
 * A key function that ignores its argument and always returns null.
 */
package com.weltabex.oa.management

private data object SheetDefaultKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}

/*
 * Looks up the item at an index and returns contentType applied to it.
 */
package com.weltabex.oa.repair

class RepairItemContentTypeSecond(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}

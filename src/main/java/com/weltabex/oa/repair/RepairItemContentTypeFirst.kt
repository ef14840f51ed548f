/*
 * Maps a list index to the content type of the item there, using contentType.
 */
package com.weltabex.oa.repair

class RepairItemContentTypeFirst(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}

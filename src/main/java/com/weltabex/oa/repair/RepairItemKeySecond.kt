/*
 * Resolves an index to its item, then returns key applied to that item.
 */
package com.weltabex.oa.repair

class RepairItemKeySecond(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a list index into the key that key computes for that item.
 */
package com.weltabex.oa.repair

class RepairItemKeyFirst(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}

package com.weltabex.oa.repair

/** Key for the sheet row at [index]. */
class SheetKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Throws IndexOutOfBoundsException outside items; the key function receives the item, not the
   * index.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}

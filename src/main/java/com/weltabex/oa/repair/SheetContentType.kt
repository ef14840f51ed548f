package com.weltabex.oa.repair

/** Content type for the sheet row at [index]. */
class SheetContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Throws IndexOutOfBoundsException outside items; the function receives the item, not the index.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}

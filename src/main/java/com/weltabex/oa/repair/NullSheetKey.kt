package com.weltabex.oa.repair

/** Default content type for sheet rows: none. */
object NullSheetKey : (Any?) -> Any? {
  /**
   * A null key leaves the lazy list to key rows by their position.
   */
  override fun invoke(item: Any?): Any? = null
}

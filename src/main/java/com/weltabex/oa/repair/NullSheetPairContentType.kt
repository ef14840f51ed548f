package com.weltabex.oa.repair

/** Default content type for pair rows: none. */
object NullSheetPairContentType : (Any?) -> Any? {
  /**
   * Every row reports null, so all pair rows share a single content type.
   */
  override fun invoke(item: Any?): Any? = null
}

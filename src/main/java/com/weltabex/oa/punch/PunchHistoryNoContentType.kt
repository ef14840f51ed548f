package com.weltabex.oa.punch

// Default content type for history items: none.
object PunchHistoryNoContentType : (PunchVisit) -> Nothing? {
  /**
   * Null for every item, so no visit gets a distinct content type.
   */
  override fun invoke(item: PunchVisit): Nothing? = null
}

package com.weltabex.oa.repair

// Default content type for lazy items: none.
object RepairNullKey : (Any?) -> Nothing? {
  /**
   * Returning null for every item leaves the lazy list's own default in force.
   */
  public override fun invoke(item: Any?): Nothing? = null
}

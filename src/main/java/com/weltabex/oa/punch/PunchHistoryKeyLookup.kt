/*
 * Maps a list position to the stable key of the visit there.
 */
package com.weltabex.oa.punch

class PunchHistoryKeyLookup(
  private val key: (PunchVisit) -> Any,
  private val items: List<PunchVisit>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}

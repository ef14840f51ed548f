/*
 * Maps a list position to the content type of the visit there.
 */
package com.weltabex.oa.punch

class PunchHistoryContentTypeLookup(
  private val contentType: (PunchVisit) -> Any?,
  private val items: List<PunchVisit>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

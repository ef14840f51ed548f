/*
 * Increments the shared revision counter so anything reading it sees a new value.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.MutableIntState

internal class PunchHistoryRevisionBump(
  private val revision: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    revision.intValue += 1
  }
}

package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState

// Expands the tapped visit, or collapses it when it is already expanded.
internal class PunchHistoryVisitToggle(
  private val visit: PunchVisit,
  private val expanded: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Only one id is held, so expanding a visit collapses any other.
    expanded.value =
      if (expanded.value == visit.id) null else visit.id
  }
}

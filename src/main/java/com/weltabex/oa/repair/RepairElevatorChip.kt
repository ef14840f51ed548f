package com.weltabex.oa.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Filter chip for one elevator name. It shows as selected when the name equals the stored elevator
 * value.
 */
class RepairElevatorChip(private val items: List<*>, private val elevatorDelegate: MutableState<*>) {
  @Composable
  operator fun invoke(
    @Suppress("unused") it: LazyItemScope,
    index: Int,
  ) {
      // Throws ClassCastException if items holds anything other than String.
      val e = items[index] as String
      val selected = e == elevatorDelegate.value
      // Names are compared with equals, so an equal but new String keeps the stored toggle.
      // The toggle captures the name and the elevator state it updates.
      @Suppress("UNCHECKED_CAST")
      val onClick = remember(elevatorDelegate, e) { { (elevatorDelegate as MutableState<String>).value = e } }
      FilterChip(
          selected = selected,
          onClick = onClick,
          label = { Text(e) },
      )
  }
}

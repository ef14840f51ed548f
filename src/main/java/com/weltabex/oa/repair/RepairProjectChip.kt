package com.weltabex.oa.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.weltabex.oa.punch.PunchProject

/**
 * Filter chip for one project. It shows as selected when the project id equals the stored project
 * id.
 */
class RepairProjectChip(private val items: List<*>, private val projectIdDelegate: MutableState<*>, private val elevatorDelegate: MutableState<*>) {
  @Composable
  operator fun invoke(
    @Suppress("unused") it: LazyItemScope,
    index: Int,
  ) {
      // Throws ClassCastException if items holds anything other than PunchProject.
      val p = items[index] as PunchProject
      val selected = p.id == projectIdDelegate.value
      // The toggle captures the project and both states, so a change to any of them rebuilds it.
      // Picking a project also picks its first elevator, as NewRepair does.
      @Suppress("UNCHECKED_CAST")
      val onClick = remember(projectIdDelegate, p, elevatorDelegate) {
        {
          (projectIdDelegate as MutableState<String>).value = p.id
          (elevatorDelegate as MutableState<String>).value = p.elevators.firstOrNull() ?: ""
        }
      }
      FilterChip(
          selected = selected,
          onClick = onClick,
          label = { Text(p.name) },
      )
  }
}

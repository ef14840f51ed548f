package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState

/**
 * Binds one project to selectPunchProject so a row can pass it straight as a click handler.
 */
internal class SelectProjectAction(
  private val project: PunchProject,
  private val projectId: MutableState<String>,
  private val ticketId: MutableState<String>,
  private val selectedElevators: MutableState<Set<String>>,
  private val photo: MutableState<PunchPhoto>,
  private val workType: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    selectPunchProject(projectId, ticketId, selectedElevators, photo, workType, project)
  }
}

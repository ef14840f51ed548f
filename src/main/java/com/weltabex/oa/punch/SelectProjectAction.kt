/*
 * Applies a project choice on the punch screen by storing the chosen project's id and clearing the
 * selections that depend on it. SelectProjectAction captures the project and the state holders, so
 * the same reset can run as a no-argument callback, and selectPunchProject performs the writes.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState

internal class SelectProjectAction(
  private val project: PunchProject,
  private val projectId: MutableState<String?>,
  private val ticketId: MutableState<String?>,
  private val selectedElevators: MutableState<Set<String>>,
  private val photo: MutableState<PunchPhoto?>,
  private val workType: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    selectPunchProject(projectId, ticketId, selectedElevators, photo, workType, project)
  }
}

/**
 * Wraps selectPunchProject in a callback so it runs on click, not while building the UI.
 */
private fun selectProjectAction(
    p: PunchProject,
    projectId: MutableState<String?>,
    ticketId: MutableState<String?>,
    selectedElevators: MutableState<Set<String>>,
    photo: MutableState<PunchPhoto?>,
    workType: MutableState<String?>,
): () -> Unit = {
    selectPunchProject(
        project = p,
        projectId = projectId,
        ticketId = ticketId,
        selectedElevators = selectedElevators,
        photo = photo,
        workType = workType,
    )
}

internal fun selectPunchProject(
    projectId: MutableState<String?>,
    ticketId: MutableState<String?>,
    selectedElevators: MutableState<Set<String>>,
    photo: MutableState<PunchPhoto?>,
    workType: MutableState<String?>,
    project: PunchProject,
) {
    // Ticket, elevators, photo and work type are cleared on every call, even when the same project
    // is picked again, so choices made under the previous project never carry over.
    projectId.value = project.id
    ticketId.value = null
    selectedElevators.value = emptySet()
    photo.value = null
    workType.value = null
}

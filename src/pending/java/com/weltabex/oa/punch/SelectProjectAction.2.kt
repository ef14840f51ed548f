package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState

/**
 * Wraps selectProject in a callback so it runs on click, not while building the UI.
 */
private fun selectProjectAction(
    p: PunchProject,
    projectId: MutableState<String?>,
    ticketId: MutableState<String>,
    selectedElevators: MutableState<Set<String>>,
    photo: MutableState<PunchPhoto?>,
    workType: MutableState<String>,
): () -> Unit = {
    selectProject(
        p = p,
        projectId = projectId,
        ticketId = ticketId,
        selectedElevators = selectedElevators,
        photo = photo,
        workType = workType,
    )
}

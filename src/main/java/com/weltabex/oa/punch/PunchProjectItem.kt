/*
 * Shows the project at an index as a choice, marked selected when its id equals projectId.
 * Choosing it stores that id and clears the ticket, elevator set, photo and work type, so picks
 * made under the previous project do not carry over.
 */
package com.weltabex.oa.punch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PunchProjectItem(
    private val items: List<PunchProject>,
    private val projectId: MutableState<String?>,
    private val ticketId: MutableState<String?>,
    private val selectedElevators: MutableState<Set<String>>,
    private val photo: MutableState<PunchPhoto?>,
    private val workType: MutableState<String?>,
) : LazyItemContent {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val project = items[index]
        val selected = project.id == projectId.value
        // Remembered per project, so the handler stays the same object across recompositions of
        // this row.
        val selectProject = remember(project) {
            object : () -> Unit {
                override fun invoke() {
                    projectId.value = project.id
                    ticketId.value = null
                    selectedElevators.value = emptySet()
                    photo.value = null
                    workType.value = null
                }
            }
        }
        PunchProjectChoice(project, selected, selectProject)
    }
}

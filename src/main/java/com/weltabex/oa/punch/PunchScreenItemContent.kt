/*
 * Draws the project row at a given index of a lazy list and links its selection to shared Compose
 * state. Picking a row stores its id as the chosen project and clears the caller's ticket,
 * elevators, photo and work type.
 */
package com.weltabex.oa.punch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PunchScreenItemContent(
    private val items: List<PunchProject>,
    private val projectId: MutableState<String?>,
    private val ticketId: MutableState<String?>,
    private val selectedElevators: MutableState<List<String>>,
    private val photo: MutableState<PunchPhoto?>,
    private val workType: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val selected = item.id == projectId.value
        // Keyed on the item, so the same click lambda is reused across recompositions until the
        // row's project changes.
        val selectProject = remember(item) {
            {
                projectId.value = item.id
                ticketId.value = null
                selectedElevators.value = emptyList()
                photo.value = null
                workType.value = null
            }
        }
        PunchProjectChoice(item, selected, selectProject)
    }
}

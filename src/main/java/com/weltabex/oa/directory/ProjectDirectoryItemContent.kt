/*
 * Draws one project card for a list position, showing its name, id, address and assignment status.
 * A tap is recorded by writing that project into a MutableState shared with the caller.
 */
package com.weltabex.oa.directory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.weltabex.oa.punch.PunchProject

private class ProjectDirectoryItemContent(
    private val items: List<PunchProject>,
    private val selected: MutableState<PunchProject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the caller's item count must
        // match items.size.
        val project = items[index]
        // Each click lambda captures its own project, so tapping the card at index 2 stores
        // items[2] in selected, and any composable reading selected.value recomposes.
        Card(
            onClick = { selected.value = project },
            modifier = Modifier.fillMaxWidth(),
            content = {
                Column(
                    modifier = Modifier.padding(OaTokens.space.itemPadding)
                ) {
                    androidx.compose.material3.Text(
                        text = project.name,
                        style = OaTokens.type.title
                    )
                    androidx.compose.material3.Text(
                        text = project.id,
                        style = OaTokens.type.body
                    )
                    androidx.compose.material3.Text(
                        text = project.address,
                        style = OaTokens.type.caption
                    )
                    // Because assigned is a Boolean, exactly one of the two labels is shown.
                    androidx.compose.material3.Text(
                        text = if (project.assigned) "Assigned" else "Unassigned",
                        style = OaTokens.type.body
                    )
                }
            }
        )
    }
}

/*
 * Draws one card per elevator at a list position. Each card has a title, a count of the
 * BootstrapData assignments that point at that elevator, and nested cards for the elevator's floor
 * count and stop count. Each card reads only its own elevator and the shared BootstrapData. The
 * floor and stop values are optional and become zero or one nested card each.
 */
package com.weltabex.oa.directory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.ProjectElevator

private class ProjectElevatorCards(
    private val items: List<ProjectElevator>,
    private val data: BootstrapData
) {
    /**
     * Takes the item scope and a position, the same shape as a lazy list's per-item content
     * lambda.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws IndexOutOfBoundsException. The filter below scans all of
        // data.assignments on every composition, so its cost grows with the whole list rather than
        // with this elevator's share.
        val elevator = items[index]
        // Assignments that belong to this elevator
        val assignments = data.assignments.filter { it.elevatorId == elevator.id }
        // This outer card has no onClick, so unlike the project directory cards it only displays
        // data.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                Column(
                    modifier = Modifier.padding(OaTokens.space.itemPadding),
                    verticalArrangement = Arrangement.spacedBy(OaTokens.space.itemGap)
                ) {
                    androidx.compose.material3.Text(
                        text = "Elevator ${elevator.label}",
                        style = OaTokens.type.title
                    )
                    // This counts matching assignments with no other check: three assignments
                    // whose elevatorId equals this elevator's id give "Confirmed 3", and none
                    // gives "Confirmed 0".
                    androidx.compose.material3.Text(
                        text = "Confirmed ${assignments.size}",
                        style = OaTokens.type.caption
                    )
                    // The floor count and, inside its card, the stop count are single values; a
                    // missing one draws no card.
                    listOfNotNull(elevator.floors).forEach { floor ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            content = {
                                Column(
                                    modifier = Modifier.padding(OaTokens.space.itemPadding),
                                    verticalArrangement = Arrangement.spacedBy(OaTokens.space.itemGap)
                                ) {
                                    // For floors = 12 this reads "Floor 12".
                                    androidx.compose.material3.Text(
                                        text = "Floor $floor",
                                        style = OaTokens.type.body
                                    )
                                    // With no stop count the floor card holds only its label.
                                    listOfNotNull(elevator.stops).forEach { stop ->
                                        Card(
                                            modifier = Modifier.fillMaxWidth(),
                                            content = {
                                                Row(
                                                    modifier = Modifier.padding(OaTokens.space.itemPadding),
                                                    horizontalArrangement = Arrangement.spacedBy(OaTokens.space.itemGap)
                                                ) {
                                                    // This line is reached only when floors is non-null,
                                                    // because the stop card is built inside the floor
                                                    // loop, so a stop count with no floor count is never
                                                    // shown. For floors = 12 and stops = 4, the "Floor
                                                    // 12" card holds one card reading "4".
                                                    androidx.compose.material3.Text(
                                                        text = "$stop",
                                                        style = OaTokens.type.body
                                                    )
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }
        )
    }
}

package com.weltabex.oa.management

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ManagementReportItemContent(
    private val items: List<ManagementPerson>,
    private val onOpen: (ManagementPerson) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val person = items[index]

        // Keyed on both onOpen and person, so the card gets a new click lambda only when either
        // changes.
        val openPerson = remember(onOpen, person) {
            { onOpen(person) }
        }

        AdminCard(onClick = openPerson) {
            ManagementReportCardContent(person = person)
        }
    }
}

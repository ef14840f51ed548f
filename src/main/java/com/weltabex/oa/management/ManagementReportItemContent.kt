/*
 * Renders one clickable person card for a lazy list. invoke takes the person at the given index
 * and passes a remembered open callback to AdminCard. ManagementReportCardContent draws the card
 * body.
 */
package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ManagementReportItemContent(
    private val items: List<ManagementPerson>,
    private val onOpen: (ManagementPerson) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the list's item count must match items.size.
        val person = items[index]

        // Keyed on onOpen and person, so the same lambda instance is reused until either changes.
        val openPerson = remember(onOpen, person) {
            { onOpen(person) }
        }

        AdminCard(onClick = openPerson) {
            ManagementReportCardContent(person = person)
        }
    }
}

// A roster entry: the person with the region, marked as not submitted.
@Composable
internal fun ManagementReportCardContent(person: ManagementPerson) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        AdminAvatar(person.name)
        // weight(1f) gives the text the width left after the avatar and badge, which keeps the
        // badge at the end.
        Column(Modifier.weight(1f)) {
            Text(person.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(person.region, color = adminMuted, fontSize = 10.sp)
        }
        AdminBadge("未提交", "warning")
    }
}

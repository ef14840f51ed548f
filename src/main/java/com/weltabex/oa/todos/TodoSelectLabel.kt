/*
 * Composable label that shows the stored name as a Text filling the row's width; the RowScope
 * argument is not used.
 */
package com.weltabex.oa.todos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class TodoSelectLabel(private val name: String) {
    @Composable
    operator fun invoke(@Suppress("unused") scope: RowScope) = Text(name, Modifier.fillMaxWidth())
}

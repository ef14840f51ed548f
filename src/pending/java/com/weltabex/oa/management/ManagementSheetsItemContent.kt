/*
 * Turns an index into a lazy-list item that wraps the list value of that map entry in AdminCard,
 * ignoring the key.
 */
package com.weltabex.oa.management

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private fun ManagementSheetsItemContent(
    items: List<Any?>,
    onOpen: (Any?) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { idx: Int ->
    val (_, apps) = items[idx] as Map.Entry<*, *>
    AdminCard { ManagementSheetsCardContent(apps as List<*>, onOpen) }
}

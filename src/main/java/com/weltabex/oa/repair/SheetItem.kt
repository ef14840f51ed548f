/*
 * Renders one repair sheet from a shared item list as a clickable card in a lazy list, showing its
 * name, creator and formatted update time. The invoke operator is called once per row with that
 * row's index. It casts the item to RepairSheet and passes the sheet, the navigation store and
 * both mutable states to openSheetAction to get the card's click handler.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AppNavigationStore

/** One clickable card per repair sheet. */
class SheetItem(
  private val items: List<Any?>,
  private val navigation: AppNavigationStore,
  private val selectedDelegate: MutableState<String?>,
  private val detailDelegate: MutableState<RepairDetailState>,
) {
  @Composable
  operator fun invoke(
    itemsScope: LazyItemScope,
    index: Int,
  ) {
    // Every item reached through this class must be a RepairSheet, because any other value makes
    // this cast throw ClassCastException.
    val sheet = (items[index] as RepairSheet)
    // The open action is rebuilt only when the navigation, selection state or sheet changes
    val onClick = remember(navigation, selectedDelegate, sheet) {
      openSheetAction(
        sheet,
        navigation,
        selectedDelegate,
        detailDelegate,
      )
    }
    // The test tag puts the sheet id after a fixed prefix, so a sheet with id 7 gets the tag
    // sheet-row-7.
    Card(
      onClick = onClick,
      modifier = Modifier.Companion.fillMaxWidth().testTag(tag = "sheet-row-" + sheet.id),
    ) {
      Text(
        text = sheet.name,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.Companion.padding(12.dp),
      )
      Text(
        text = "by " + sheet.createdBy,
        modifier = Modifier.Companion.padding(horizontal = 12.dp).padding(bottom = 6.dp),
      )
      // The timestamp line uses smaller, muted text and the larger bottom padding that closes the
      // card.
      Text(
        text = formatTimestamp(sheet.updatedAtMs),
        modifier = Modifier.Companion.padding(horizontal = 12.dp).padding(bottom = 12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

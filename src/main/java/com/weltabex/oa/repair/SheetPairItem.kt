/*
 * Renders one row of a lazy list as a full-width outlined button that shows the two elements of a
 * Pair side by side. invoke casts the indexed item to Pair and builds the click handler with
 * playSheetVideoAction, passing the coroutine scope, the session, the pair, and the playback and
 * error states.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.weltabex.oa.auth.AuthSession
import kotlinx.coroutines.CoroutineScope

/** Full-width outlined button for one pair row. */
class SheetPairItem(
  private val items: List<Any?>,
  private val scope: CoroutineScope,
  private val session: AuthSession,
  private val playback: MutableState<String?>,
  private val error: MutableState<String?>,
) {
  @Composable
  operator fun invoke(
    itemsScope: LazyItemScope,
    index: Int,
  ) {
    val pair = (items[index] as Pair<*, *>)
    // The click action is rebuilt only when the scope, session or pair changes
    val onClick = remember(scope, session, pair) {
      playSheetVideoAction(
        scope,
        session,
        pair,
        playback,
        error,
      )
    }
    OutlinedButton(
      onClick = onClick,
      modifier = Modifier.Companion.fillMaxWidth(),
    ) {
      Row(
        modifier = Modifier.Companion.fillMaxWidth(),
        verticalAlignment = Alignment.Companion.CenterVertically,
      ) {
        // A half shows a dash when its value is null or only whitespace, so a pair of (null, "  ")
        // shows two dashes.
        listOf<Any?>(pair.first, pair.second).forEach { cell ->
          val label =
            cell?.toString()?.trim()?.takeIf { it ->
              it.isNotEmpty()
            } ?: "—"
          // Equal weights split the row evenly, and long labels wrap to two lines before an
          // ellipsis cuts them off.
          Text(
            text = label,
            modifier = Modifier.Companion.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Companion.Ellipsis,
          )
        }
      }
    }
  }
}

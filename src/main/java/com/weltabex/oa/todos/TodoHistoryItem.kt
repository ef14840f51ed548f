package com.weltabex.oa.todos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One entry of the history list "处理记录": items maps the row position to the index in
 * todo.history.
 */
internal class TodoHistoryItem(
    val items: List<Int>,
    val todo: TodoItem,
    val state: TodoState,
    val preview: MutableState<String>,
) {
    /**
     * `index` is the row position in the list, not the history index. With items = [3, 1], row 0
     * shows history[3] and row 1 shows history[1].
     */
    @Composable
    operator fun invoke(@Suppress("unused") scope: LazyItemScope, index: Int) {
        val history = todo.history[items[index]]
        Column {
            // action must be non-null. Any action not listed here, including unknown ones, gets the
            // default label.
            val actionLabel = when (history.action) {
                "completed" -> "完成任务"
                "progress" -> "更新进展"
                "viewed" -> "已查看"
                "updated" -> if (history.snapshot.optBoolean("reassigned")) "改派待办" else "修改待办"
                "claimed" -> "领取任务"
                "created" -> "派发待办"
                else -> "取消待办"
            }
            // The heading reads "actor · label", for example "actor · 完成任务" for a completed entry.
            Text("${history.actor} · $actionLabel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(formatTodoTime(history.time), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            // optString returns "" for a missing key, so an absent field leaves an empty part
            // between the " · " separators.
            if (history.action in listOf("created", "updated")) {
                Text(
                    history.snapshot.optString("assignee") + " · " + history.snapshot.optString("planned_date") + " · " +
                        history.snapshot.optString("title"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Progress entries show the note, plus a red "需要协调" line when needs_coordination is
            // true.
            if (history.action == "progress") {
                Text(history.snapshot.optString("progress_note"), Modifier.padding(top = 6.dp), lineHeight = 23.sp)
                if (history.snapshot.optBoolean("needs_coordination")) {
                    Text("需要协调", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
            // A blank or missing completion note adds no text.
            if (history.action == "completed" && history.snapshot.optString("completion_note").isNotBlank()) {
                Text(history.snapshot.optString("completion_note"), Modifier.padding(top = 6.dp))
            }
            // Only claimed, progress and completed entries show the viewed and claimed times, each
            // only when present.
            if (history.action in listOf("claimed", "progress", "completed")) {
                // The server may send the literal "null" for unset timestamps
                val viewedAt = history.snapshot.optString("viewed_at").takeUnless { it.isBlank() || it == "null" }
                if (viewedAt != null) {
                    Text("查看：" + formatTodoTime(viewedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                // claimed_at follows the same rules as viewed_at.
                val claimedAt = history.snapshot.optString("claimed_at").takeUnless { it.isBlank() || it == "null" }
                if (claimedAt != null) {
                    Text("领取：" + formatTodoTime(claimedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
            // Completion photos already shown on the todo itself are not repeated in the history
            val shownPhotos = history.photos.filterNot { photo ->
                history.action == "completed" && todo.photos.any { it.id == photo.id }
            }
            // Each remaining photo is shown 190dp tall. remember(photo) keeps the same click
            // action across recompositions for a given photo.
            for (photo in shownPhotos) {
                TodoImage(
                    state.source,
                    photo.url,
                    Modifier.fillMaxWidth().padding(top = 8.dp).height(190.dp),
                    onClick = remember(photo) { PhotoPreviewAction(photo, preview) },
                )
            }
        }
    }
}

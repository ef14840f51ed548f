/*
 * Holds fixed composable lambdas (icons, text labels, progress bars and a list header), each
 * created once as a property of an internal object, so a screen can pass the same instance as slot
 * content instead of building a new lambda on each recomposition. The receiver type of each lambda
 * decides which slot it fits: RowScope for row-shaped content such as buttons, LazyItemScope for
 * lazy list items, BoxScope for box content, and no receiver for plain label, title or text
 * parameters. None takes arguments or keeps state of its own.
 */
package com.weltabex.oa.todos

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by the todo screen.
internal object ComposableSingletonsTodoScreen {

    /**
     * The BoxScope receiver lets this go straight into a box-shaped content slot; the icon carries
     * a content description, so accessibility services announce it.
     */
    internal val todoBadgeIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Checklist, contentDescription = "\u5f85\u529e")
    }

    internal val refreshTodosIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "\u5237\u65b0\u5f85\u529e")
    }

    /**
     * The icon's content description is null because the Text next to it already names the action,
     * and 18.dp shrinks it below Material's default 24.dp icon size so it sits in line with the
     * label.
     */
    internal val assignButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Text("\u6d3e\u53d1")
    }

    internal val reloadEmployeesLabel: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u8bfb\u53d6\u5458\u5de5")
    }

    internal val allDatesLabel: @Composable RowScope.() -> Unit = {
        Text("\u5168\u90e8\u65e5\u671f")
    }

    /**
     * Without a progress value, LinearProgressIndicator runs as an indeterminate bar, and
     * fillMaxWidth stretches it across the whole list item.
     */
    internal val listLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u52a0\u8f7d")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed")
    }

    internal val searchLabel: @Composable () -> Unit = {
        Text("\u641c\u7d22")
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u9664")
    }

    internal val taskTitleLabel: @Composable () -> Unit = {
        Text("\u4efb\u52a1\u6807\u9898")
    }

    internal val taskTitlePlaceholder: @Composable () -> Unit = {
        Text("\u4f8b\u5982\uff1a\u56de\u8bbf\u793a\u4f8b\u5c0f\u533a")
    }

    internal val taskDescriptionLabel: @Composable () -> Unit = {
        Text("\u5177\u4f53\u8bf4\u660e\uff08\u9009\u586b\uff09")
    }

    /**
     * Has the same body as listLoadingIndicator, but is a separate instance.
     */
    internal val detailLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val refreshTodosLabel: @Composable RowScope.() -> Unit = {
        Text("\u5237\u65b0\u5f85\u529e")
    }

    internal val updateProgressLabel: @Composable RowScope.() -> Unit = {
        Text("\u66f4\u65b0\u8fdb\u5c55")
    }

    internal val completeTaskLabel: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210\u4efb\u52a1")
    }

    internal val takePhotoLabel: @Composable RowScope.() -> Unit = {
        Text("\u62cd\u7167")
    }

    internal val pickFromGalleryLabel: @Composable RowScope.() -> Unit = {
        Text("\u4ece\u76f8\u518c\u9009\u62e9")
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text("\u79fb\u9664")
    }

    internal val editTodoLabel: @Composable RowScope.() -> Unit = {
        Text("\u4fee\u6539\u5f85\u529e")
    }

    /**
     * Shows the same escaped text as cancelTodoConfirmLabel, but in the theme's error color. That
     * color is read from MaterialTheme during composition, so it follows whichever color scheme is
     * active.
     */
    internal val cancelTodoErrorLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u5f85\u529e", color = MaterialTheme.colorScheme.error)
    }

    /**
     * The divider and the semibold title are emitted in one lazy item, so they scroll together and
     * the divider stays just above the title.
     */
    internal val recordsHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text("\u5904\u7406\u8bb0\u5f55", fontWeight = FontWeight.SemiBold)
    }

    internal val cancelTodoConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u5f85\u529e")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de")
    }

    /**
     * This title and the text below it take no receiver, so they fit dialog slots typed as plain
     * composable lambdas.
     */
    internal val cancelTodoDialogTitle: @Composable () -> Unit = {
        Text("\u53d6\u6d88\u8fd9\u9879\u5f85\u529e\uff1f")
    }

    internal val cancelTodoDialogText: @Composable () -> Unit = {
        Text("\u5458\u5de5\u7aef\u4f1a\u663e\u793a\u5df2\u53d6\u6d88\uff0c\u5e76\u4fdd\u7559\u5904\u7406\u8bb0\u5f55\u3002")
    }

    /**
     * Like the other RowScope labels, this one emits only Text, leaving padding and alignment to
     * the row of whatever button hosts it.
     */
    internal val closePhotoLabel: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed\u7167\u7247")
    }

    internal val reloadPhotoLabel: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u52a0\u8f7d\u7167\u7247")
    }
}

/*
 * Holds fixed Compose slot contents for a week card: Chinese labels for "this week" and "done",
 * plus chevron and collapse icons with content descriptions.
 */
package com.weltabex.oa.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object WorkWeekCardSingletons {
    /**
     * Each lambda is created once here, so every caller reuses the same instance across
     * recompositions.
     */
    val thisWeekText: @Composable RowScope.() -> Unit = {
        Text("本周")
    }
    val previousWeekIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronLeft, "上一周")
    }
    val nextWeekIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronRight, "下一周")
    }
    val collapseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ExpandLess, "收起当日安排")
    }
    val doneText: @Composable RowScope.() -> Unit = {
        Text("完成")
    }
}

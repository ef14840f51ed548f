/*
 * Holds fixed composable lambdas for the daily report screen's text labels, placeholder and
 * loading bar. Each one is an object property, so it is created once and every caller shares that
 * same instance.
 */
package com.weltabex.oa.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsDailyReportScreenKt {
    /**
     * The RowScope receiver means this can only be invoked inside a row scope, such as a button's
     * content slot.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("刷新")
    }

    /**
     * The LazyItemScope receiver lets this be passed as a lazy list item; without a progress value
     * the bar is indeterminate.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    internal val contentLabel: @Composable () -> Unit = {
        Text("今日工作内容")
    }

    internal val contentPlaceholder: @Composable () -> Unit = {
        Text("今天做了什么，还有什么需要跟进")
    }

    internal val planLabel: @Composable () -> Unit = {
        Text("明日计划（选填）")
    }
}

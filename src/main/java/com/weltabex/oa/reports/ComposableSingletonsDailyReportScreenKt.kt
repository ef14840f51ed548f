package com.weltabex.oa.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each lambda here captures no state, so it is built once and the same instance is reused on every
 * recomposition.
 */
internal object ComposableSingletonsDailyReportScreenKt {
    internal val `lambda$-2078073653`: @Composable RowScope.() -> Unit = {
        Text("刷新")
    }

    /**
     * Loading row for a lazy list, stretched to the item's full width.
     */
    internal val `lambda$-1211361109`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$1358912977`: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    internal val `lambda$315444187`: @Composable () -> Unit = {
        Text("今日工作内容")
    }

    internal val `lambda$-1092766564`: @Composable () -> Unit = {
        Text("今天做了什么，还有什么需要跟进")
    }

    internal val `lambda$-1369429116`: @Composable () -> Unit = {
        Text("明日计划（选填）")
    }
}

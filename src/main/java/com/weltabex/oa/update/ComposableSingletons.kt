/*
 * Holds fixed label lambdas, each emitting one Chinese Text inside a RowScope, for slots that take
 * row content such as button labels.
 */
package com.weltabex.oa.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    /**
     * Each lambda is built once with the object, so every caller reuses the same instance.
     */
    val downloadUpdateLabel: @Composable RowScope.() -> Unit = { Text(text = "下载更新") }
    val keepWorkingLabel: @Composable RowScope.() -> Unit = { Text(text = "继续工作") }
    val recheckLabel: @Composable RowScope.() -> Unit = { Text(text = "重新检查") }
    val gotItLabel: @Composable RowScope.() -> Unit = { Text(text = "知道了") }
    val cancelDownloadLabel: @Composable RowScope.() -> Unit = { Text(text = "取消下载") }
    val laterLabel: @Composable RowScope.() -> Unit = { Text(text = "稍后更新") }
    val closeLabel: @Composable RowScope.() -> Unit = { Text(text = "关闭") }
}

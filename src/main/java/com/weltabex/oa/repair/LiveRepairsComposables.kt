/*
 * Six fixed text labels are kept as composable lambda values in one object, so callers can reuse
 * the same instance instead of building a new lambda at each use.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed labels used by the live repairs screen, kept as shared composable lambdas.
object LiveRepairsComposables {
    /**
     * The RowScope receiver matches row-shaped content slots, such as a Material3 Button's
     * content.
     */
    internal val retryImageLabel: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5\u56fe\u7247")
    }

    internal val refreshOrderLabel: @Composable RowScope.() -> Unit = {
        Text("\u5237\u65b0\u5de5\u5355")
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u52a0\u8f7d")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de")
    }

    /**
     * With no receiver, this label and the next fit plain composable slots rather than row
     * content.
     */
    internal val faultReasonLabel: @Composable () -> Unit = {
        Text("\u6545\u969c\u539f\u56e0\uff08\u9009\u586b\uff09")
    }

    internal val resultLabel: @Composable () -> Unit = {
        Text("\u5904\u7406\u7ed3\u679c")
    }
}

/*
 * Holds the fixed titles and button labels of the repair video dialogs as vals of one object, so
 * each composable lambda is created once and reused. The RowScope ones fit row-based slots such as
 * button content.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRepairVideoUi {

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val videoDialogTitle: @Composable () -> Unit = {
        Text("现场视频")
    }

    internal val confirmCompressText: @Composable RowScope.() -> Unit = {
        Text("确认并压缩")
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val trimDialogTitle: @Composable () -> Unit = {
        Text("选取视频片段")
    }
}

package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed video-dialog labels. Because they capture nothing, each lambda is built once and shared.
 * The RowScope ones fit row-content slots.
 */
// Named without the compiler's $…Kt form, which the compiler generates for RepairVideoUi.kt itself.
internal object ComposableSingletonsRepairVideoUi {

    internal val `lambda$14675867`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val `lambda$1246973108`: @Composable () -> Unit = {
        Text("现场视频")
    }

    internal val `lambda$-1348815248`: @Composable RowScope.() -> Unit = {
        Text("确认并压缩")
    }

    internal val `lambda$1224149362`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$-523500169`: @Composable () -> Unit = {
        Text("选取视频片段")
    }
}

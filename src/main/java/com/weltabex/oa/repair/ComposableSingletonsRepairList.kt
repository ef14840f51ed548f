package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the fixed-content pieces for the repair list screens. None of these lambdas captures any
 * state, so each is built once and reused on every recomposition.
 */
internal object `ComposableSingletons$RepairListKt` {

    internal val `lambda$200661954`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "新增维修报修")
    }

    internal val `lambda$1416596215`: @Composable () -> Unit = {
        Text("搜索项目、梯号或工单")
    }

    internal val `lambda$519188928`: @Composable LazyItemScope.() -> Unit = {
        Text("当前队列暂无工单")
    }

    internal val `lambda$1230309619`: @Composable () -> Unit = {
        Text("新建维修需求")
    }

    /**
     * The auto-mirrored arrow flips under right-to-left layouts. Screen readers announce the
     * content description.
     */
    internal val `lambda$-1823473261`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    internal val `lambda$1747470233`: @Composable LazyItemScope.() -> Unit = {
        Text("项目")
    }

    internal val `lambda$89135504`: @Composable LazyItemScope.() -> Unit = {
        Text("电梯")
    }

    internal val `lambda$-1247140757`: @Composable () -> Unit = {
        Text("故障现象")
    }

    internal val `lambda$685017617`: @Composable RowScope.() -> Unit = {
        Text("修改报修时间")
    }

    internal val `lambda$-574013454`: @Composable RowScope.() -> Unit = {
        Text("移除")
    }
}

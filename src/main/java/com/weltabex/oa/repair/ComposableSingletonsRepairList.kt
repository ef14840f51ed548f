/*
 * Holds the fixed icons and text labels of the repair screens as vals of one object, so each
 * composable lambda is built once, when the object is first used, and every caller gets that same
 * instance. The receiver type decides where a fragment fits: plain lambdas go into label, icon and
 * title slots, and RowScope ones go into row-based slots such as button content.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRepairList {

    internal val addRepairIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "新增维修报修")
    }

    internal val searchLabel: @Composable () -> Unit = {
        Text("搜索项目、梯号或工单")
    }

    /**
     * LazyItemScope is the receiver so the lambda can be passed straight in as a lazy list item's
     * content, here the text shown when the queue has no work orders.
     */
    internal val emptyQueueItem: @Composable LazyItemScope.() -> Unit = {
        Text("当前队列暂无工单")
    }

    internal val newRepairTitle: @Composable () -> Unit = {
        Text("新建维修需求")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    internal val projectHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text("项目")
    }

    internal val elevatorHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text("电梯")
    }

    internal val faultLabel: @Composable () -> Unit = {
        Text("故障现象")
    }

    internal val changeReportTimeText: @Composable RowScope.() -> Unit = {
        Text("修改报修时间")
    }

    internal val removeText: @Composable RowScope.() -> Unit = {
        Text("移除")
    }
}

/*
 * Defines fixed composable slot lambdas of Chinese text and icons for the punch screens' buttons,
 * lazy list items, fields and app bars. The receiver type decides where each one fits: RowScope
 * lambdas go in button content, LazyItemScope lambdas in lazy list items, and receiverless ones in
 * label or icon slots. Each is a top-level val, so each lambda is built once and shared by every
 * caller. Some pairs draw the same thing under different names, such as backIcon and backIconNav,
 * or descriptionTitle and descriptionLabel.
 */
package com.weltabex.oa.punch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The arrow has a content description, so screen readers announce it as going back. checkIcon has
 * none.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

internal val descriptionTitle: @Composable () -> Unit = { Text("说明") }
internal val descriptionExample: @Composable () -> Unit = { Text("例如：到物业公司送资料") }

internal val changeExistingProjectButton: @Composable RowScope.() -> Unit = { Text("改选已有项目") }

/**
 * Tells the user that no projects are available and asks them to have management assign elevators
 * to them.
 */
internal val noAvailableProjectsItem: @Composable LazyItemScope.() -> Unit = {
    Text("暂无可用项目，请联系管理层分配负责电梯。")
}

internal val searchProjectsLabel: @Composable () -> Unit = { Text("搜索项目") }
/**
 * Uses titleMedium so this header stands out from the bodySmall hints in the same list.
 */
internal val ownProjectsHeader: @Composable LazyItemScope.() -> Unit = {
    Text("本人负责的项目", style = MaterialTheme.typography.titleMedium)
}

/**
 * Says the user owns no projects and that other entered projects can be expanded and picked
 * instead.
 */
internal val noOwnProjectsItem: @Composable LazyItemScope.() -> Unit = {
    Text("暂无本人负责的项目，可展开其他已录入项目选择。", style = MaterialTheme.typography.bodySmall)
}

internal val noMatchingProjectsItem: @Composable LazyItemScope.() -> Unit = {
    Text("没有匹配的项目", style = MaterialTheme.typography.bodySmall)
}

/**
 * Says the project has no usable elevator entered yet and asks for management to add one before
 * entering the site.
 */
internal val projectNotReadyItem: @Composable LazyItemScope.() -> Unit = {
    Text("项目尚未录入可用电梯，请联系管理层补充后再入场。")
}

internal val descriptionLabel: @Composable () -> Unit = { Text("说明") }
internal val manualInputLabel: @Composable () -> Unit = { Text("手动填写") }
internal val linkRepairLabel: @Composable () -> Unit = { Text("关联维修单") }

internal val refreshButton: @Composable RowScope.() -> Unit = { Text("刷新") }

internal val faultContentLabel: @Composable () -> Unit = { Text("故障内容") }
internal val handlingResultLabel: @Composable () -> Unit = { Text("处理结果") }

/**
 * A null content description marks the check as decorative, and its size is fixed at 16 dp.
 */
internal val checkIcon: @Composable () -> Unit = { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
internal val faultContentHeader: @Composable () -> Unit = { Text("故障内容") }

internal val removeButton: @Composable RowScope.() -> Unit = { Text("移除") }

internal val relocateButton: @Composable RowScope.() -> Unit = { Text("重新定位") }
internal val agreeAndEnableButton: @Composable RowScope.() -> Unit = { Text("同意并启用") }

internal val notNowButton: @Composable RowScope.() -> Unit = { Text("暂不启用") }

internal val enableLocationLabel: @Composable () -> Unit = { Text("启用打卡定位") }
internal val amapPrivacyButton: @Composable RowScope.() -> Unit = { Text("高德隐私政策") }

internal val closeButton: @Composable RowScope.() -> Unit = { Text("关闭") }
/**
 * The text reports that the photo failed to load and asks for a tap, so this button is itself the
 * retry control.
 */
internal val photoLoadFailedButton: @Composable RowScope.() -> Unit = { Text("照片读取失败，点击重试") }

internal val punchRecordsTitle: @Composable () -> Unit = { Text("打卡记录") }

internal val backIconNav: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

internal val noPunchRecordsItem: @Composable LazyItemScope.() -> Unit = {
    Text("还没有打卡记录")
}

/**
 * The text asks to refresh the signing status.
 */
internal val refreshSignStatusButton: @Composable RowScope.() -> Unit = { Text("刷新签署状态") }

internal val viewRepairOrderButton: @Composable RowScope.() -> Unit = { Text("查看电子维修单") }
internal val viewPdfButton: @Composable RowScope.() -> Unit = { Text("查看 / 打印签署 PDF") }

/** The label of a site photo row's button, which takes that photo out again. */
internal val removeAttachmentLabel: @Composable RowScope.() -> Unit = removeButton

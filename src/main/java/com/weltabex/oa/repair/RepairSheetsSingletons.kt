/*
 * Holds fixed Compose UI fragments for the repair-order screens as top-level lambda values, each
 * created once and reusable wherever its slot fits instead of being rebuilt as a new lambda inside
 * a screen. The receiver type decides where a fragment can go: RowScope ones fit button content
 * slots, LazyItemScope ones fit lazy-list item blocks, and plain ones fit slots such as a title,
 * an icon, a placeholder or a field label. None of them holds state or takes arguments; each draws
 * constant text and icons, and those that use MaterialTheme read the active theme when they
 * compose.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because of the RowScope receiver, this can only be invoked where a RowScope is in scope, which
 * is the shape a Material3 button's content parameter expects.
 */
internal val singleRepairBackText: @Composable RowScope.() -> Unit = { Text("返回单次维修单") }
internal val titleText: @Composable () -> Unit = { Text("维修单") }
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
internal val refreshText: @Composable RowScope.() -> Unit = { Text("刷新") }
/**
 * With no progress value, the bar is indeterminate, and fillMaxWidth stretches it across the list
 * item's width.
 */
internal val listProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
internal val rereadText: @Composable RowScope.() -> Unit = { Text("重新读取") }
internal val viewAllText: @Composable RowScope.() -> Unit = { Text("查看全部维修单") }
/**
 * The typography style is read from MaterialTheme during composition, so the header follows
 * whichever theme wraps the list.
 */
internal val fieldRecordHeader: @Composable LazyItemScope.() -> Unit = {
    Text("现场记录", style = MaterialTheme.typography.titleMedium)
}
internal val addIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, "新建维修单") }
internal val searchPlaceholderText: @Composable () -> Unit = { Text("搜索项目、梯号、维修人") }
/**
 * Shows the same word as refreshText but is a separate value, so either label can change without
 * touching the other.
 */
internal val refreshTextButton: @Composable RowScope.() -> Unit = { Text("刷新") }
internal val legacyOrderText: @Composable RowScope.() -> Unit = { Text("旧版工单") }
internal val reloadProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
/**
 * A null contentDescription keeps accessibility services from announcing the icon, so the Text
 * that follows is the spoken label; the icon is 20dp with an 8dp gap before the text.
 */
internal val pdfButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PictureAsPdf, null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("查看 / 保存打印 PDF")
}
internal val viewOrderText: @Composable RowScope.() -> Unit = { Text("查看维修单") }
internal val copyLinkText: @Composable RowScope.() -> Unit = { Text("复制链接") }
/**
 * Same icon, gap and text layout as pdfButtonContent, but with an 18dp icon.
 */
internal val shareLinkContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("分享链接")
}
internal val viewConfirmText: @Composable RowScope.() -> Unit = { Text("查看物业确认页") }
internal val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }
internal val confirmText: @Composable RowScope.() -> Unit = { Text("确定") }
internal val newOrderTitleText: @Composable () -> Unit = { Text("新建维修单") }
/**
 * Draws the same icon and description as backIcon, kept as its own value for the form screen's top
 * bar.
 */
internal val backIconFromForm: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}
/**
 * Emits a titleLarge heading followed by a bodySmall hint in one lazy-list item, with no container
 * of its own around the two Texts.
 */
internal val arrivalIntroItem: @Composable LazyItemScope.() -> Unit = {
    Text("记录本次到场维修", style = MaterialTheme.typography.titleLarge)
    Text(
        "选择本次维修的电梯；未解决也可记录并请物业签字。",
        style = MaterialTheme.typography.bodySmall
    )
}
internal val searchProjectText: @Composable () -> Unit = { Text("搜索项目") }
internal val noOwnProjectsItem: @Composable LazyItemScope.() -> Unit = {
    Text("暂无本人负责的项目，可展开其他项目选择。", style = MaterialTheme.typography.bodySmall)
}
internal val noMatchItem: @Composable LazyItemScope.() -> Unit =
    { Text("没有匹配的项目，请换个关键词。") }
/**
 * A decorative 16dp check mark; the null description leaves the meaning to the surrounding text.
 */
internal val checkIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp)) }
internal val staffLabelItem: @Composable LazyItemScope.() -> Unit = { Text("维修人员") }
internal val faultCauseLabel: @Composable () -> Unit = { Text("故障原因") }
internal val handleResultLabel: @Composable () -> Unit = { Text("处理结果") }
internal val partsInfoLabel: @Composable () -> Unit = { Text("配件信息") }
internal val rereadPartsText: @Composable RowScope.() -> Unit = { Text("重新读取持有配件") }
internal val usageCountLabel: @Composable () -> Unit = { Text("使用数量") }
internal val addUsageText: @Composable RowScope.() -> Unit = { Text("添加用量") }
internal val removeText: @Composable RowScope.() -> Unit = { Text("移除") }
internal val takePhotoText: @Composable RowScope.() -> Unit = { Text("拍照") }
internal val pickFromAlbumText: @Composable RowScope.() -> Unit = { Text("从相册选择") }
internal val recordVideoText: @Composable RowScope.() -> Unit = { Text("拍摄视频") }
internal val chooseVideoText: @Composable RowScope.() -> Unit = { Text("选择视频") }
internal val cancelCompressText: @Composable RowScope.() -> Unit = { Text("取消压缩") }
internal val previewText: @Composable RowScope.() -> Unit = { Text("预览") }
/**
 * This and removeTextThird draw the same text as removeText but are separate values, so each
 * remove button's label can change on its own.
 */
internal val removeTextSecond: @Composable RowScope.() -> Unit = { Text("移除") }
internal val removeTextThird: @Composable RowScope.() -> Unit = { Text("移除") }

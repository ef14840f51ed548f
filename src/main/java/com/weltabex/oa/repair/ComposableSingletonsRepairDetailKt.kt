/*
 * Holds fixed Compose UI pieces (text labels and icons) as read-only properties of one object, so
 * each lambda is created once and the same instance is reused on every recomposition. Lambdas with
 * a RowScope receiver fit row-style content slots such as button content. LazyItemScope ones fit
 * lazy list item bodies. Lambdas without a receiver fit slots like titles, navigation icons and
 * text field labels. None takes arguments or reads state.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by the repair detail screens.
internal object ComposableSingletonsRepairDetail {
  val repairOrderTitle: @Composable () -> Unit = {
    Text(text = "维修工单")
  }

  /**
   * detailBackIcon, viewerBackIcon and formBackIcon draw the same auto-mirrored arrow, which flips
   * in right-to-left layouts, but they are separate properties, so changing one leaves the others
   * alone.
   */
  val detailBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  val manageDispatchText: @Composable RowScope.() -> Unit = {
    Text(text = "经理处理与派工")
  }

  val submitResultText: @Composable RowScope.() -> Unit = {
    Text(text = "提交本次处理结果")
  }

  val requestPartText: @Composable RowScope.() -> Unit = {
    Text(text = "申请配件")
  }

  val supplementText: @Composable RowScope.() -> Unit = {
    Text(text = "补充处理资料")
  }

  val showFocusedBatchText: @Composable RowScope.() -> Unit = {
    Text(text = "查看本次安排对应处理批次")
  }

  /**
   * bodySmall is read from MaterialTheme at composition, so this item follows the typography of
   * whatever theme wraps the list.
   */
  val partsIntroItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "需求、审核、采购和安装分别留痕；工人不填写分类或价格。", style = MaterialTheme.typography.bodySmall)
  }

  val submitPartRequestText: @Composable RowScope.() -> Unit = {
    Text(text = "提交配件需求")
  }

  val noAttachmentsItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "暂无附件，可在补充处理资料时添加。")
  }

  val noticeConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  val viewLinkedPartRequestText: @Composable RowScope.() -> Unit = {
    Text(text = "查看关联配件申请")
  }

  val closeText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }

  val viewerBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  val resetZoomText: @Composable RowScope.() -> Unit = {
    Text(text = "双指缩放查看 · 重置图片")
  }

  val formBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  val partNameLabel: @Composable () -> Unit = {
    Text(text = "需要的配件")
  }

  val partModelLabel: @Composable () -> Unit = {
    Text(text = "型号 / 规格（不确定可留空）")
  }

  val quantityLabel: @Composable () -> Unit = {
    Text(text = "数量")
  }

  val purposeLabel: @Composable () -> Unit = {
    Text(text = "需求原因 / 现场问题")
  }

  val supplementContentLabel: @Composable () -> Unit = {
    Text(text = "补充说明")
  }

  val reasonLabel: @Composable () -> Unit = {
    Text(text = "判断 / 处理原因（可选）")
  }

  val resultLabel: @Composable () -> Unit = {
    Text(text = "处理结果（可选）")
  }

  val addFromAlbumText: @Composable RowScope.() -> Unit = {
    Text(text = "从相册添加照片")
  }

  /**
   * The content description gives screen readers a label for this remove action, since the icon
   * itself has no text.
   */
  val removePhotoIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "移除照片")
  }

  val submitSupplementText: @Composable RowScope.() -> Unit = {
    Text(text = "提交并留痕")
  }
}

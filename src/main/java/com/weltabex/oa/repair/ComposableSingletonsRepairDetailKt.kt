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

// Shared stateless composable lambdas used by the repair detail screens. Named without the
// compiler's $…Kt form, which the compiler generates for RepairDetail.kt itself.
internal object ComposableSingletonsRepairDetail {
  /**
   * Each value is built once with this object and reused on every recomposition, so none of these
   * lambdas may read state or take parameters. Those with no receiver fit slots such as a title,
   * navigation icon or text-field label.
   */
  val `lambda$782472034`: @Composable () -> Unit = {
    Text(text = "维修工单")
  }

  /**
   * The three back-arrow icons are separate values with the same content description; editing one
   * leaves the others unchanged.
   */
  val `lambda$_36246526`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  /**
   * A RowScope receiver fits only Row-scoped slots such as button content; changing the receiver
   * changes which call sites accept the lambda.
   */
  val `lambda$_376120560`: @Composable RowScope.() -> Unit = {
    Text(text = "经理处理与派工")
  }

  val `lambda$865603066`: @Composable RowScope.() -> Unit = {
    Text(text = "提交本次处理结果")
  }

  val `lambda$_298007199`: @Composable RowScope.() -> Unit = {
    Text(text = "申请配件")
  }

  val `lambda$936437896`: @Composable RowScope.() -> Unit = {
    Text(text = "补充处理资料")
  }

  val `lambda$970503000`: @Composable RowScope.() -> Unit = {
    Text(text = "查看本次安排对应处理批次")
  }

  /**
   * A LazyItemScope receiver means this can only be passed as a lazy list item's content.
   */
  val `lambda$_294368855`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "需求、审核、采购和安装分别留痕；工人不填写分类或价格。", style = MaterialTheme.typography.bodySmall)
  }

  val `lambda$1745403985`: @Composable RowScope.() -> Unit = {
    Text(text = "提交配件需求")
  }

  val `lambda$1172174563`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "暂无附件，可在补充处理资料时添加。")
  }

  val `lambda$397563236`: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  val `lambda$_913315487`: @Composable RowScope.() -> Unit = {
    Text(text = "查看关联配件申请")
  }

  val `lambda$1532668717`: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }

  val `lambda$_1570083726`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  val `lambda$_100768682`: @Composable RowScope.() -> Unit = {
    Text(text = "双指缩放查看 · 重置图片")
  }

  val `lambda$342954696`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  val `lambda$_188594387`: @Composable () -> Unit = {
    Text(text = "需要的配件")
  }

  val `lambda$653014038`: @Composable () -> Unit = {
    Text(text = "型号 / 规格（不确定可留空）")
  }

  val `lambda$516986741`: @Composable () -> Unit = {
    Text(text = "数量")
  }

  val `lambda$380959444`: @Composable () -> Unit = {
    Text(text = "需求原因 / 现场问题")
  }

  val `lambda$_1005801852`: @Composable () -> Unit = {
    Text(text = "补充说明")
  }

  val `lambda$107921837`: @Composable () -> Unit = {
    Text(text = "判断 / 处理原因（可选）")
  }

  val `lambda$880963788`: @Composable () -> Unit = {
    Text(text = "处理结果（可选）")
  }

  val `lambda$_1897509767`: @Composable RowScope.() -> Unit = {
    Text(text = "从相册添加照片")
  }

  /**
   * The icon holds no click handling, so removing the photo is left to whatever wraps it.
   */
  val `lambda$_1488404702`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "移除照片")
  }

  val `lambda$_1756387622`: @Composable RowScope.() -> Unit = {
    Text(text = "提交并留痕")
  }
}

/*
 * Keeps fixed composable icons and labels for shared management controls on one object, so each
 * use passes the same lambda instance. It holds the week-navigation, refresh and back icons and
 * the retry and reload labels. Most icons here are 18 dp with the adminMuted tint, and the
 * RowScope values suit row-scoped button content.
 */
@file:Suppress("EnumEntryName", "RedundantVisibilityModifier", "LocalVariableName", "ObjectPropertyName", "PrivatePropertyNaming", "PropertyName")

package com.weltabex.oa.management

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsManagementUi {
  internal val refreshIcon: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新",
            modifier = Modifier.size(18.dp),
            tint = adminMuted
        )
      }

  /**
   * Uses the same ChevronLeft image as backIcon but has a different description, size and tint, so
   * the two are not interchangeable.
   */
  internal val previousWeekIcon: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = "上一周",
            modifier = Modifier.size(18.dp),
            tint = adminMuted
        )
      }

  internal val thisWeekLabel: @Composable RowScope.() -> Unit = { Text("本周", color = adminMuted, fontSize = 11.sp) }

  internal val nextWeekIcon: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = "下一周",
            modifier = Modifier.size(18.dp),
            tint = adminMuted
        )
      }

  /**
   * Is 24 dp and passes no tint, so Icon falls back to its default content colour instead of
   * adminMuted.
   */
  internal val backIcon: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
        )
      }

  /**
   * Uses 11 sp like thisWeekLabel, while reloadLabel keeps the default text size.
   */
  internal val retryImageLabel: @Composable RowScope.() -> Unit = { Text("重试图片", fontSize = 11.sp) }

  internal val reloadLabel: @Composable RowScope.() -> Unit = { Text("重新加载") }
}

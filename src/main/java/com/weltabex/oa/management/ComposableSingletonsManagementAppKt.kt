/*
 * Holds fixed composable content for the management app screen as values on one object, so every
 * use passes the same lambda instance rather than building a new one. Each value's receiver type
 * (box, row, lazy item or none) decides which kind of content slot it can fill.
 */
@file:Suppress("EnumEntryName", "RedundantVisibilityModifier", "LocalVariableName", "ObjectPropertyName", "PrivatePropertyNaming", "PropertyName")

package com.weltabex.oa.management

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsManagementApp {
  internal val notificationsIcon: @Composable BoxScope.() -> Unit = {

        Icon(Icons.Default.NotificationsNone, "消息中心", tint = adminTeal)
      }

  internal val gotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

  /**
   * Uses a fixed white tint, unlike notificationsIcon, which takes adminTeal.
   */
  internal val closePhotoIcon: @Composable () -> Unit = {

        Icon(Icons.Default.Close, "关闭照片", tint = Color.White)
      }

  internal val markAllReadLabel: @Composable RowScope.() -> Unit = { Text("全部已读", fontSize = 12.sp) }

  /**
   * The LazyItemScope receiver lets it serve as a single lazy-list item, showing AdminEmpty with
   * the 30-day message.
   */
  internal val noRecentNoticesItem: @Composable LazyItemScope.() -> Unit = {

        AdminEmpty("近30天暂无新记录")
      }
}

/*
 * Keeps two fixed composable values for the attendance view on one object, so every use shares one
 * lambda instance: a small row-scoped label, and a lazy-list item that shows AdminEmpty when a day
 * has no matching punches.
 */
@file:Suppress("EnumEntryName", "RedundantVisibilityModifier", "LocalVariableName", "ObjectPropertyName", "PrivatePropertyNaming", "PropertyName")

package com.weltabex.oa.management

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsManagementAttendance {
  internal val showAllLabel: @Composable RowScope.() -> Unit = { Text("显示全部", fontSize = 11.sp) }

  internal val noMatchingPunchesItem: @Composable LazyItemScope.() -> Unit = {

        AdminEmpty("这一天暂无符合条件的打卡记录")
      }
}

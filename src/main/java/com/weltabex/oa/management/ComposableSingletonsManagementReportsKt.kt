/*
 * Keeps one fixed lazy-list item on an object, reused as a single instance, that shows AdminEmpty
 * when the chosen day has no submitted daily reports.
 */
@file:Suppress("EnumEntryName", "RedundantVisibilityModifier", "LocalVariableName", "ObjectPropertyName", "PrivatePropertyNaming", "PropertyName")

package com.weltabex.oa.management

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsManagementReports {
  internal val noSubmittedReportsItem: @Composable LazyItemScope.() -> Unit = {

        AdminEmpty("当日暂无已提交日报")
      }
}

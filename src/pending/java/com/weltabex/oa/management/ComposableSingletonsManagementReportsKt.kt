@file:Suppress("EnumEntryName", "RedundantVisibilityModifier", "LocalVariableName", "ObjectPropertyName", "PrivatePropertyNaming", "PropertyName")

package com.weltabex.oa.management

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ManagementReportsKt` {
  /**
   * This is emitted as a list item, so the list shows one placeholder row when the day has no
   * submitted reports.
   */
  internal var `lambda$1230975485`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1230975485, false) @Composable { _: LazyItemScope ->

        AdminEmpty("当日暂无已提交日报")
      } as Function3<LazyItemScope, Composer, Int, Unit>
}

@file:Suppress("EnumEntryName", "RedundantVisibilityModifier", "LocalVariableName", "ObjectPropertyName", "PrivatePropertyNaming", "PropertyName")

package com.weltabex.oa.management

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/**
 * Shared content for the attendance screens. No entry captures a value, so each property is built
 * once and reused.
 */
internal object `ComposableSingletons$ManagementAttendanceKt` {
  internal var `lambda$-1851566511`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1851566511, false) @Composable { _: RowScope -> Text("显示全部", fontSize = 11.sp) } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This is emitted as a lazy list item, so a day with no matches still shows one message row
   * rather than a blank list.
   */
  internal var `lambda$-1839198469`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1839198469, false) @Composable { _: LazyItemScope ->

        AdminEmpty("这一天暂无符合条件的打卡记录")
      } as Function3<LazyItemScope, Composer, Int, Unit>
}

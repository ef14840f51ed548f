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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared content for common management UI pieces. No entry captures a value, so each instance is
 * built once and reused.
 */
internal object `ComposableSingletons$ManagementUiKt` {
  /**
   * Small action icons here share an 18dp size and the muted tint.
   */
  internal var `lambda$468693291`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(468693291, false) @Composable {

        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新",
            modifier = Modifier.size(18.dp),
            tint = adminMuted
        )
      } as Function2<Composer, Int, Unit>

  /**
   * This content is an icon alone, so its description is the only accessible label it provides.
   */
  internal var `lambda$-1160761960`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1160761960, false) @Composable {

        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = "上一周",
            modifier = Modifier.size(18.dp),
            tint = adminMuted
        )
      } as Function2<Composer, Int, Unit>

  internal var `lambda$366894839`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(366894839, false) @Composable { _: RowScope -> Text("本周", color = adminMuted, fontSize = 11.sp) } as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda$382830479`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(382830479, false) @Composable {

        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = "下一周",
            modifier = Modifier.size(18.dp),
            tint = adminMuted
        )
      } as Function2<Composer, Int, Unit>

  internal var `lambda$-664677650`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-664677650, false) @Composable {

        // Unlike the 18dp icons above, this one is 24dp and has no tint argument, so it takes the
        // surrounding default content color.
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
        )
      } as Function2<Composer, Int, Unit>

  /**
   * 11sp matches the other small inline labels in this object, such as the current-week text.
   */
  internal var `lambda$1987286343`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1987286343, false) @Composable { _: RowScope -> Text("重试图片", fontSize = 11.sp) } as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda$-1109204273`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1109204273, false) @Composable { _: RowScope -> Text("重新加载") } as Function3<RowScope, Composer, Int, Unit>
}

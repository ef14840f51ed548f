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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Holds shared content lambdas for the management app screens. None of them captures a value, so
 * one instance per property serves every call site and every recomposition.
 */
internal object `ComposableSingletons$ManagementAppKt` {
  /**
   * The integer key passed with each lambda identifies it to the Compose runtime and must stay
   * unique among these entries.
   */
  internal var `lambda$-1683587288`: Function3<BoxScope, Composer, Int, Unit> =
      composableLambdaInstance(-1683587288, false) @Composable { _: BoxScope ->

        Icon(Icons.Default.NotificationsNone, "消息中心", tint = adminTeal)
      } as Function3<BoxScope, Composer, Int, Unit>

  internal var `lambda$-929500208`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-929500208, false) @Composable { _: RowScope -> Text("知道了") } as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda$-1413875495`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1413875495, false) @Composable {

        Icon(Icons.Default.Close, "关闭照片", tint = Color.White)
      } as Function2<Composer, Int, Unit>

  internal var `lambda$978787875`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(978787875, false) @Composable { _: RowScope -> Text("全部已读", fontSize = 12.sp) } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The 30-day window is literal text here and does not read any range value.
   */
  internal var `lambda$-2061144407`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-2061144407, false) @Composable { _: LazyItemScope ->

        AdminEmpty("近30天暂无新记录")
      } as Function3<LazyItemScope, Composer, Int, Unit>
}

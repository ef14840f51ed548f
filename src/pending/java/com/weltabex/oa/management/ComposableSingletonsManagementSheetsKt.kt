@file:Suppress("EnumEntryName", "RedundantVisibilityModifier", "LocalVariableName", "ObjectPropertyName", "PrivatePropertyNaming", "PropertyName")

package com.weltabex.oa.management

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared content for the repair-order sheets. No entry captures a value, so each lambda is built
 * once and reused across recompositions.
 */
internal object `ComposableSingletons$ManagementSheetsKt` {
  internal var `lambda$-964650472`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-964650472, false) @Composable {

        // This content is an icon alone, so its description is the only accessible label it
        // carries.
        Icon(Icons.Default.Add, "新建维修单")
      } as Function2<Composer, Int, Unit>

  /**
   * This entry and the last one in this object have the same body but separate keys, so they
   * remain distinct instances.
   */
  internal var `lambda$-1899162064`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1899162064, false) @Composable { _: LazyItemScope ->

        LinearProgressIndicator(Modifier.fillMaxWidth())
      } as Function3<LazyItemScope, Composer, Int, Unit>

  internal var `lambda$-1784527156`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1784527156, false) @Composable { _: RowScope -> Text("保存 PDF") } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The icon passes a null description so screen readers skip it; the Text after it supplies the
   * spoken label.
   */
  internal var `lambda$-384978841`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-384978841, false) @Composable { _: RowScope ->

        Icon(Icons.Default.PictureAsPdf, null, Modifier.size(18.dp))

        // An 8dp gap separates the 18dp icon from the label in the row.
        Spacer(Modifier.width(8.dp))

        Text("查看维修单 PDF")
      } as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda$806525402`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(806525402, false) @Composable { _: LazyItemScope ->

        AdminEmpty("当天暂无符合条件的维修单")
      } as Function3<LazyItemScope, Composer, Int, Unit>

  internal var `lambda$1238722533`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1238722533, false) @Composable { _: LazyItemScope ->

        LinearProgressIndicator(Modifier.fillMaxWidth())
      } as Function3<LazyItemScope, Composer, Int, Unit>
}

/*
 * Holds reusable composable lambdas for an icon and several text labels; as vals on an object,
 * each is created once and passed as the same instance wherever a slot lambda is needed.
 */
package com.weltabex.oa.directory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectDirectory {
  /**
   * AutoMirrored flips the arrow in right-to-left layouts; contentDescription gives screen readers
   * a label.
   */
  val arrowBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
  }

  val searchHint: @Composable () -> Unit = { Text("搜索项目、城市或地址") }

  /**
   * The LazyItemScope receiver means it can only run as a lazy list item's content.
   */
  val emptyElevatorText: @Composable LazyItemScope.() -> Unit = {
    Text("暂未录入电梯")
  }

  /**
   * RowScope receivers let these fill row-scoped content slots.
   */
  val mapNavigationText: @Composable RowScope.() -> Unit = {
    Text("地图导航")
  }

  val okText: @Composable RowScope.() -> Unit = {
    Text("知道了")
  }
}

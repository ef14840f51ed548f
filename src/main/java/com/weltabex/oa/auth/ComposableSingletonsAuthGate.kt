/*
 * Each value is a composable lambda created once inside a singleton object, so callers can pass
 * the same instance on every recomposition; the RowScope receivers match button content slots,
 * while the title and text take no receiver.
 */
package com.weltabex.oa.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the AuthGate buttons and the sign-out dialog.
internal object ComposableSingletonsAuthGate {

  internal val reconnectLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重新连接")
  }

  internal val logoutLabel: @Composable RowScope.() -> Unit = {
    Text(text = "退出登录")
  }

  internal val logoutDialogDismissLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u53d6\u6d88")
  }

  internal val logoutDialogTitle: @Composable () -> Unit = {
    Text(text = "\u9000\u51fa\u767b\u5f55\uff1f")
  }

  internal val logoutDialogText: @Composable () -> Unit = {
    Text(text = "\u5df2\u4fdd\u5b58\u7684\u5de5\u4f5c\u8bb0\u5f55\u4f1a\u4fdd\u7559\u5728\u672c\u673a\u3002")
  }

  /**
   * Shows the same text as logoutLabel, but as a separate lambda instance.
   */
  internal val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "退出登录")
  }

  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }
}

/*
 * Holds two composable RowScope labels for the camera screen: a back label drawn in white and a
 * prompt to grant camera permission.
 */
package com.weltabex.oa.punch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val backLabel: @Composable RowScope.() -> Unit = { Text("返回", color = Color.White) }
internal val cameraPermissionLabel: @Composable RowScope.() -> Unit = { Text("开启相机权限") }

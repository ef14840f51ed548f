/*
 * Holds ready-made composable lambdas for an account screen: headings, labels, notes, a back icon,
 * a push-settings entry and a version line. The receiver type shows where each one fits.
 * LazyItemScope lambdas are list items, RowScope ones are row content such as button labels, and
 * plain ones fill slots like a dialog title or a navigation icon. Since each is a val on an
 * object, it is built once and shared by every caller.
 */
package com.weltabex.oa.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

import com.weltabex.oa.push.ManagementPushSettings

object ComposableSingletonsAccountScreen {

    internal val accountTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "账户",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    internal val useAvatarTitle: @Composable () -> Unit = {
        Text(text = "使用这张头像？")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val reloginNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "修改后需要重新登录。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Only renders the message in the theme's error colour; whether the two passwords differ is
     * decided by whoever places this item.
     */
    internal val passwordMismatchItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "两次输入的新密码不一致",
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Wraps ManagementPushSettings so it can be placed as a lazy list item.
     */
    internal val pushSettingsItem: @Composable LazyItemScope.() -> Unit = {
        ManagementPushSettings()
    }

    internal val avatarRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "头像读取失败，点击重试")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回账户"
        )
    }

    /**
     * Asks the PackageManager for this app's own package on each recomposition; a null versionName
     * would be shown as the text "null".
     */
    internal val versionItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = LocalContext.current.let { "当前版本 ${it.packageManager.getPackageInfo(it.packageName, 0).versionName}" },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val demoAccountNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "演示账号；修改密码和头像请使用公司账号。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

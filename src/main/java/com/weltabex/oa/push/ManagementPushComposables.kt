/*
 * Holds fixed Chinese labels as composable lambdas for the push consent prompt. The RowScope
 * lambdas fit button content slots and the plain ones fit title and body slots.
 */
package com.weltabex.oa.push

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ManagementPushComposables {
    val notEnabled: @Composable RowScope.() -> Unit = { Text("暂不启用") }
    val agreeAndEnableAlt: @Composable RowScope.() -> Unit = { Text("同意并启用") }
    val agreeAndEnable: @Composable RowScope.() -> Unit = { Text("同意并启用") }
    val cancel: @Composable RowScope.() -> Unit = { Text("取消") }

    val workActivityTitleAlt: @Composable () -> Unit = { Text("接收员工工作动态") }
    val workActivityTitle: @Composable () -> Unit = { Text("接收员工工作动态") }
    val workActivityPushNote: @Composable () -> Unit = {
        Text("启用极光推送，使用设备推送标识和网络信息发送员工工作动态通知。")
    }
    /**
     * The body lists which employee actions bring a notification and states that JPush uses the
     * push identifier and network information.
     */
    val workActivityDescription: @Composable () -> Unit = {
        Text(
            "员工打卡、提交日报、填写维修单或物业签字时，手机将显示通知和内容简介。启用后由极光推送提供服务，使用设备推送标识和网络信息。",
        )
    }
}

/*
 * Reusable composable lambdas for an inventory screen: button contents, text-field labels and
 * placeholders, empty-list messages, a back icon and a loading bar. Each is a val built once on
 * this object, so every use gets the same lambda instance. The receiver type sets where each one
 * fits: RowScope for button-style content, LazyItemScope for items in a lazy list, and a plain
 * no-receiver lambda for label, placeholder and icon slots. They hold no state and depend on
 * nothing but MaterialTheme.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsInventory {
    /**
     * The RowScope receiver means this can only be passed where a row-scoped content slot is
     * expected.
     */
    val `refreshButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("刷新")
    }

    val `receiveButtonContent`: @Composable RowScope.() -> Unit = @Composable {
        // The null content description leaves accessibility to the text placed next to it in the
        // same row.
        Icon(Icons.Default.Add, null)
        Text("领用配件")
    }

    val `purchaseInButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("购买入库")
    }

    val `wearAdjustButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("损耗调整")
    }

    /**
     * The bar fills the width of its lazy-list item and takes no progress value, so it shows
     * indeterminate loading.
     */
    val `loadingIndicatorItem`: @Composable LazyItemScope.() -> Unit = @Composable {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    val `retryButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("重试")
    }

    val `searchPlaceholderText`: @Composable () -> Unit = @Composable {
        Text("搜索名称、型号")
    }

    val `noHoldingRecordsText`: @Composable LazyItemScope.() -> Unit = @Composable {
        // The colour is read from MaterialTheme during composition, so these empty-state messages
        // follow whichever colour scheme is active.
        Text("暂无持有记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `noStockFlowText`: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("暂无库存流水", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `loadMoreFlowText`: @Composable RowScope.() -> Unit = @Composable {
        Text("加载更多流水")
    }

    val `backIcon`: @Composable () -> Unit = @Composable {
        // Unlike the icon inside the receive button, this icon stands alone, so it carries its own
        // content description.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    val `newPartText`: @Composable () -> Unit = @Composable {
        Text("新建配件")
    }

    val `existingPartText`: @Composable () -> Unit = @Composable {
        Text("已有配件")
    }

    val `partNameLabel`: @Composable () -> Unit = @Composable {
        Text("配件名称")
    }

    val `partModelLabel`: @Composable () -> Unit = @Composable {
        Text("配件型号")
    }

    val `unitLabel`: @Composable () -> Unit = @Composable {
        Text("单位")
    }

    val `searchPartText`: @Composable () -> Unit = @Composable {
        Text("搜索配件")
    }

    val `noOptionalPartsText`: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("暂无可选配件", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `quantityLabel`: @Composable () -> Unit = @Composable {
        Text("数量")
    }

    val `purchasePriceLabel`: @Composable () -> Unit = @Composable {
        Text("采购单价（可选，仅内部）")
    }

    /**
     * This is row-scoped like the other button texts, so it cannot be passed to the no-receiver
     * label slots above.
     */
    val `removeButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("移除")
    }
}

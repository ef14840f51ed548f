/*
 * Keeps fixed composable pieces for the repair-sheet screens on one object, so each use passes the
 * same lambda instance. They cover an add icon for creating a sheet, loading and empty rows for
 * lazy lists, and row-scoped content for PDF buttons. The receiver type of each value fixes which
 * slot accepts it.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsManagementSheets {
  internal val newSheetIcon: @Composable () -> Unit = {

        Icon(Icons.Default.Add, "新建维修单")
      }

  /**
   * Has the same body as sheetLoadingItem, but the two are separate values, so changing one leaves
   * the other as it is.
   */
  internal val listLoadingItem: @Composable LazyItemScope.() -> Unit = {

        LinearProgressIndicator(Modifier.fillMaxWidth())
      }

  internal val savePdfLabel: @Composable RowScope.() -> Unit = { Text("保存 PDF") }

  /**
   * The RowScope receiver lays the icon, the 8 dp gap and the text out left to right. The icon's
   * null content description marks it as decorative, so the text beside it names the action for
   * accessibility services.
   */
  internal val viewPdfButtonContent: @Composable RowScope.() -> Unit = {

        Icon(Icons.Default.PictureAsPdf, null, Modifier.size(18.dp))

        Spacer(Modifier.width(8.dp))

        Text("查看维修单 PDF")
      }

  internal val noSheetsForDayItem: @Composable LazyItemScope.() -> Unit = {

        AdminEmpty("当天暂无符合条件的维修单")
      }

  internal val sheetLoadingItem: @Composable LazyItemScope.() -> Unit = {

        LinearProgressIndicator(Modifier.fillMaxWidth())
      }
}

package com.weltabex.oa.management

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Appends the sheet detail rows to a LazyListScope. It reads the state values directly, so the
 * list is rebuilt whenever they change.
 */
fun addSheetDetailItems(
    onBack: () -> Unit,
    sheetState: MutableState<ManagementSheet?>,
    errorState: MutableState<String?>,
    retryCount: MutableIntState,
    source: ManagementSource,
    onPhotoClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    pdfState: MutableState<Boolean>,
    lazyColumn: LazyListScope,
) {
        lazyColumn.item {
            // The header date stays an empty string until a sheet has loaded.
            val date = sheetState.value?.let { dayText(it.createdAt, "M月d日") }.orEmpty()
            AdminBack("维修单详情", onBack, date)
        }
        if (errorState.value != null) {
            lazyColumn.item {
                val local = errorState.value!!
                // The retry action only increments retryCount. remember keeps one lambda instance
                // across recompositions.
                AdminFailure(local, remember { { retryCount.intValue += 1 } })
            }
        }
        // 尚无数据且无错误
        if (sheetState.value == null && errorState.value == null) lazyColumn.item { CircularProgressIndicator() }
        // Copying to a local lets Kotlin smart-cast, which a MutableState value does not allow. An
        // error and a sheet can both be present, and then both are shown.
        val managementSheet = sheetState.value
        if (managementSheet != null) {
        val repairSheet = managementSheet.sheet
        lazyColumn.item {
        AdminCard {
                SectionTitle("商品信息")
                repairSheet.specs.forEachIndexed { index, row ->
                    if (index > 0) HorizontalDivider(color = Color(0xFFECF3F5))
                    ManagementRow(row.label, row.value)
                }
                ManagementSectionDivider()
                ManagementRow("故障代码", repairSheet.faultCode)
                ManagementRow("机身编号", repairSheet.serialNumber)
                ManagementRow("联系电话", repairSheet.contactPhone)
                ManagementRow("设备状态", repairSheet.deviceStatus)
                ManagementRow("寄出物品", repairSheet.items.joinToString("、"))
            }
        }
        lazyColumn.item {
        Column(modifier = Modifier.fillMaxWidth()) {
                CardHeader("用户故障", "问题描述和处理用照片")
                Text(
                    repairSheet.userFailureDescription,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    color = AdminText,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
            }
        }
        lazyColumn.item {
        Column(modifier = Modifier.fillMaxWidth()) {
                CardHeader("详情照片", "照片和视频")
                repairSheet.photos.firstOrNull()?.let { photo ->
                    KeyedImage(photo, source, onPhotoClick, Modifier.fillMaxWidth().aspectRatio(2.222f))
                }
                repairSheet.videos.firstOrNull()?.let { video ->
                    Spacer(Modifier.height(8.dp))
                    VideoPreview(video, onVideoClick)
                }
            }
        }
        // 其余照片(首张之后)两张一行
        val detailRows = repairSheet.photos.drop(1).chunked(2)
        // Example: 6 photos leave 5 after the first, giving rows of 2, 2 and 1.
        lazyColumn.items(detailRows) { row ->
            PhotoRows(row, source, onPhotoClick)
        }
        // The first video already appears in the detail card, so only the rest are listed here,
        // all in one item.
        if (repairSheet.videos.size > 1) {
            lazyColumn.item {
                repairSheet.videos.drop(1).forEach { video ->
                    VideoPreview(video, onVideoClick)
                }
            }
        }
        lazyColumn.item {
        Column(modifier = Modifier.fillMaxWidth()) {
                CardHeader("维修立项", "异常原因和故障标签")
                SheetRow("异常原因", repairSheet.abnormalReason)
                SectionTitle("故障标签")
                FlowTags(repairSheet.tags, selected = true)
            }
        }
        if (managementSheet.pdfUrl.isNotBlank()) {
            lazyColumn.item {
                // Clicking only sets pdfState. The card is hidden when pdfUrl is blank.
                AdminCard(onClick = { pdfState.value = true }) {
                    AdminInfoRow("PDF 维修单", "查看完整文档", AdminCyan)
                }
            }
        }
        if (repairSheet.exitPhotos.isNotEmpty()) {
            lazyColumn.item {
                AdminSectionLabel("出门照片")
                PhotoRows(repairSheet.exitPhotos, source, onPhotoClick)
            }
        }
        lazyColumn.item { Spacer(Modifier.height(20.dp)) }
    }
}

package com.weltabex.oa.punch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.repair.RepairSheet
import com.weltabex.oa.repair.SheetApi
import java.util.concurrent.CancellationException

/**
 * 打卡记录: the merged server and local visits, newest first. The linked sheets' current state is
 * read on opening and again on each revision bump (刷新维修单状态).
 */
@Composable
internal fun PunchHistoryScreen(session: AuthSession, data: BootstrapData, visits: List<PunchVisit>, onBack: () -> Unit) {
    val context = LocalContext.current
    val visitApi = remember { VisitApi(session, data) }
    val sheetApi = remember { SheetApi(session, data) }
    val expanded = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val sheetError = remember { mutableStateOf<String?>(null) }
    val revision = remember { mutableIntStateOf(0) }
    val currentSheets = remember { mutableStateOf(emptyList<RepairSheet>()) }
    val rows = remember(visits) { visits.reversed() }
    LaunchedEffect(revision.intValue, rows.any { it.repairSheets.isNotEmpty() }) {
        if (rows.none { it.repairSheets.isNotEmpty() }) return@LaunchedEffect
        refreshing.value = true
        try {
            currentSheets.value = sheetApi.list()
            sheetError.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            sheetError.value = failure.message ?: "维修单读取失败"
        } finally {
            refreshing.value = false
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIconNav)
            ProvideTextStyle(MaterialTheme.typography.titleLarge, punchRecordsTitle)
        }
        LazyColumn(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (rows.isEmpty()) item(content = noPunchRecordsItem)
            val row = PunchHistoryItemContent(rows, expanded, sheetApi, visitApi, refreshing, sheetError, revision, context, currentSheets)
            items(
                rows.size,
                key = PunchHistoryKeyLookup({ it.id }, rows),
                contentType = PunchHistoryContentTypeLookup(PunchHistoryNoContentType, rows),
            ) { row(this, it) }
        }
    }
}

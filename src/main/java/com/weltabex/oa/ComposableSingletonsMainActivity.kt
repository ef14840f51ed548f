package com.weltabex.oa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weltabex.oa.auth.AuthGate
import com.weltabex.oa.calendar.WorkWeekCard
import com.weltabex.oa.ui.theme.BeonTeal

// Shared composable lambdas used by MainActivity.

/** Authentication gate content. */
internal val authGateContent: @Composable () -> Unit = {
    AuthGate()
}

/** App title text. */
internal val appTitle: @Composable () -> Unit = {
    Text("BEON OA")
}

/** "Got it" text button label. */
internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

/** Text button label for re-syncing check-in records. */
internal val resyncPunchesLabel: @Composable RowScope.() -> Unit = {
    Text("重新同步打卡记录")
}

/** Text button label for viewing check-in records. */
internal val viewPunchesLabel: @Composable RowScope.() -> Unit = {
    Text("查看打卡记录")
}

/** "No accessible projects" list item. */
internal val noProjectsItem: @Composable LazyItemScope.() -> Unit = {
    Text("暂无可访问项目，请管理层分配负责的电梯。")
}

/** Secondary hint list item. */
internal val punchSyncHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "维保和维修打卡均同步后台。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** "Refresh to-dos" text button label. */
internal val refreshTodosLabel: @Composable RowScope.() -> Unit = {
    Text("刷新待办")
}

/** Work week card list item. */
internal val workWeekCardItem: @Composable LazyItemScope.() -> Unit = {
    WorkWeekCard(false)
}

/** Daily work-report card content. */
internal val dailyReportCard: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Centering vertically lines up the 20sp title and the 13sp status on one midline despite
        // their different heights.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("今日工作日报", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            // The spacer takes all width left over by the two texts, so the status label sits at
            // the row's right edge. Weight is a Row scope modifier and only compiles inside this
            // Row.
            Spacer(Modifier.weight(1f))
            Text("已提交", color = BeonTeal, fontSize = 13.sp)
        }
        // The report body is literal text with no state read, so this card always shows the same
        // content.
        Text("完成协信中心例行维保，处理 3-货梯开关门故障。", color = Color.DarkGray)
        // Grey and 13sp set the plan line below the day's work in emphasis.
        Text("明日计划：观音桥项目 2-1 维保。", color = Color.Gray, fontSize = 13.sp)
    }
}

/** "Today's work" label. */
internal val todayWorkLabel: @Composable () -> Unit = {
    Text("今日工作内容")
}

/** "Tomorrow's plan" label. */
internal val tomorrowPlanLabel: @Composable () -> Unit = {
    Text("明日工作计划")
}

/** "Save report" button label. */
internal val saveReportLabel: @Composable RowScope.() -> Unit = {
    Text("保存日报")
}

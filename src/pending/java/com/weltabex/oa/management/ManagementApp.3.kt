package com.weltabex.oa.management

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.todos.TodoNavIcon
import com.weltabex.oa.todos.TodoState

@Composable
private fun BottomNav(
    selectedTab: String,
    hideSelection: Boolean,
    icons: List<ImageVector>,
    onClick: (String) -> Unit,
    todos: TodoState?,
) {
    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 0.dp,
    ) {
        // The first value is the key passed to onClick, matched against selectedTab and used in
        // the test tag; the second is only the shown label.
        val tabs = listOf("HOME" to "打卡", "REPORT" to "日报", "TICKETS" to "维修", "TODOS" to "待办", "ACCOUNT" to "账户")
        tabs.forEachIndexed { i, (tab, label) ->
            NavigationBarItem(
                // No tab is highlighted while hideSelection is set.
                selected = selectedTab == tab && !hideSelection,
                onClick = { onClick(tab) },
                modifier = Modifier.testTag("admin-navigation-$tab"),
                icon = {
                    if (tab == "TODOS") TodoNavIcon(todos?.pending ?: 0)
                    else Icon(icons[i], label)
                },
                label = { Text(label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = adminTeal,
                    selectedTextColor = adminTeal,
                    indicatorColor = adminSoft,
                ),
            )
        }
    }
}

/*
 * Holds observable Compose state for a week of tasks and keeps the pending and overdue counts in
 * step as single tasks change.
 */
package com.weltabex.oa.todos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.weltabex.oa.management.businessToday
import com.weltabex.oa.management.monday

class TodoState(val source: TodoSource) {
    var start by mutableStateOf(monday(businessToday()))
    var tasks by mutableStateOf<List<TodoItem>>(emptyList())
    var pending by mutableIntStateOf(0)
    var overdue by mutableIntStateOf(0)
    var loading by mutableStateOf(true)
    var failure by mutableStateOf<String?>(null)
    var revision by mutableIntStateOf(0)

    /**
     * revision only ever increases, so observers can key reloads on it.
     */
    fun refresh() {
        revision++
    }

    fun changed(task: TodoItem) {
        val before = tasks.firstOrNull { it.id == task.id }
        // Each count adds the new status and subtracts the old: pending 3, one task going from
        // pending to done gives 3 + 0 - 1 = 2; an unknown task only adds.
        pending = (pending + (if (task.status == "pending") 1 else 0) -
            (if (before?.status == "pending") 1 else 0)).coerceAtLeast(0)
        overdue = (overdue + (if (task.status == "pending" && task.overdue) 1 else 0) -
            (if (before?.status == "pending" && before.overdue) 1 else 0)).coerceAtLeast(0)
        // The updated task moves to the end of the list.
        tasks = tasks.filterNot { it.id == task.id } + task
        refresh()
    }
}

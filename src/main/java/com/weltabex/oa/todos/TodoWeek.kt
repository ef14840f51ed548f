/*
 * Carries one week's tasks together with their pending and overdue counts.
 */
package com.weltabex.oa.todos

data class TodoWeek(
    val tasks: List<TodoItem>,
    val pending: Int,
    val overdue: Int,
)

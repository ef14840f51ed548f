/*
 * Models one to-do entry, whose computed properties derive its state from status and timestamps;
 * only status "pending" counts as active.
 */
package com.weltabex.oa.todos

import com.weltabex.oa.management.businessToday

data class TodoItem(
    val id: String,
    val title: String,
    val description: String,
    val assigneeId: String,
    val assignee: String,
    val creator: String,
    val date: String,
    val projectId: String?,
    val project: String,
    val status: String,
    val version: Int = 1,
    val createdAt: String = "",
    val completedAt: String? = null,
    val cancelledAt: String? = null,
    val note: String = "",
    val overdue: Boolean = false,
    val photos: List<TodoPhoto> = emptyList(),
    val history: List<TodoHistory> = emptyList(),
    val dueDate: String? = null,
    val updateInterval: Int = 0,
    val viewedAt: String? = null,
    val claimedAt: String? = null,
    val lastProgressAt: String? = null,
    val latestProgress: String = "",
    val needsCoordination: Boolean = false,
    val nextUpdateDate: String? = null,
    val updateDue: Boolean = false,
    val daysSinceUpdate: Int = 0,
    val overdueDays: Int = 0,
) {
    val active: Boolean get() = status == "pending"

    /**
     * Ended items give "ended" whatever claimedAt holds.
     */
    val stage: String get() = when {
        !active -> "ended"
        claimedAt == null -> "unclaimed"
        else -> "in_progress"
    }

    /**
     * Claimed beats viewed, so a claimed item shows the in-progress label even when viewedAt is
     * also set.
     */
    val statusLabel: String get() = when {
        status == "completed" -> "已完成"
        status == "cancelled" -> "已取消"
        claimedAt != null -> "进行中"
        viewedAt != null -> "已查看，未领取"
        else -> "尚未查看"
    }

    /**
     * Compares dates as strings. Active items span from date to the latest of dueDate and
     * businessToday(), so overdue items keep matching each day through today; ended items match
     * only date or their completion or cancellation day.
     */
    fun onDay(day: String): Boolean {
        if (!active) return date == day || todoBusinessDate(completedAt) == day || todoBusinessDate(cancelledAt) == day
        return day >= date && maxOf(dueDate ?: date, businessToday(), date) >= day
    }

    /**
     * First true flag wins: an item both overdue and needing coordination gets 0; ended items
     * always get 3.
     */
    val priority: Int
        get() = when {
            active && overdue -> 0
            active && needsCoordination -> 1
            active && updateDue -> 2
            else -> 3
        }
}

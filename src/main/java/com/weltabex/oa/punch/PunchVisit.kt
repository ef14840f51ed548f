/*
 * Holds one visit record with an entry photo, an optional exit photo, elevator and repair-sheet
 * references, free-text notes and a synced flag, and works out its project on each read.
 */
package com.weltabex.oa.punch

import java.util.UUID

/**
 * Each new instance gets a random UUID string as id unless one is passed, and copy() keeps the
 * existing id.
 */
data class PunchVisit(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val workType: String,
    val ticketId: String?,
    val entry: PunchPhoto,
    val exit: PunchPhoto? = null,
    val elevators: List<String> = emptyList(),
    val issue: String = "",
    val result: String = "",
    val attachments: List<String> = emptyList(),
    val projectSnapshot: PunchProject? = null,
    val actor: String = "李明",
    val elevatorIds: List<String> = emptyList(),
    val repairSheets: List<PunchSheetReference> = emptyList(),
    val synced: Boolean = false,
    val otherDescription: String = "",
) {
    // Snapshot first, then lookup by id, then a placeholder "unknown project".
    val project: PunchProject
        get() = if (projectId == "other") {
            // The id "other" skips both the snapshot and the lookup, so any stored snapshot is
            // ignored for such visits.
            otherPunchProject
        } else {
            // The getter has no backing field, so the lookup runs and any fallback project is
            // rebuilt on every read.
            projectSnapshot
                ?: findPunchProject(projectId)
                ?: PunchProject(projectId, "未知项目", "", 0.0, 0.0, emptyList(), false)
        }
}

/*
 * Holds one repair order as an immutable record with its reporting details, assignment, fault and
 * work status, and its tasks, events and part requests. The project property reads the embedded
 * snapshot first, so a record carrying its own copy never depends on the lookup by projectId.
 */
package com.weltabex.oa.repair

import com.weltabex.oa.punch.PunchProject
import com.weltabex.oa.punch.findPunchProject

/**
 * Unless passed, number copies id, demo is true, and parts is an empty list.
 */
data class RepairOrder(
    val id: String,
    val projectId: String,
    val elevator: String,
    val issue: String,
    val reporter: String,
    val recordedBy: String,
    val source: String,
    val reportedAt: Long,
    val assignee: String,
    val managerOpinion: String,
    val faultStatus: String,
    val workStatus: String,
    val tasks: List<RepairTask>,
    val events: List<RepairEvent>,
    val parts: List<PartRequest> = emptyList(),
    val demo: Boolean = true,
    val projectSnapshot: PunchProject? = null,
    val number: String = id,
    val remote: Boolean = false,
    val canAct: Boolean = false,
    val canManage: Boolean = false,
    val version: String = "",
    val status: String = "",
    val assigneeId: String = "",
    val suggestedAssignee: String = ""
) {
    // Falls back to the project lookup, then to a placeholder project when neither is available.
    val project: PunchProject
        get() = projectSnapshot ?: findPunchProject(projectId) ?: PunchProject(
            projectId,
            "项目资料不可用",
            "",
            0.0,
            0.0,
            emptyList()
        )
}

/*
 * Holds one repair sheet's fields as an immutable record, with a derived title, author and time
 * for list rows. punchReference builds the acceptance page input. It splits the elevators pairs
 * into two parallel lists, one of first values and one of second values, and passes the outcome
 * fields alongside them.
 */
package com.weltabex.oa.repair

import com.weltabex.oa.punch.PunchSheetReference

/** 维修表单。 */
data class RepairSheet(
    val id: String,
    val number: String,
    val projectId: String,
    val project: String,
    val elevator: String,
    val engineer: String,
    val reportedAt: Long,          // 报修时间
    val arrivedAt: Long,           // 到场时间
    val entryAt: Long?,            // 进门时间
    val cause: String,
    val result: String,
    val parts: String,
    val outcome: String,
    val signedAt: Long?,           // 签字时间
    val shareUrl: String,

    val photos: List<Pair<String, String>> = emptyList(),
    /** 来源报修 id */
    val orderId: String = "",
    val engineerId: String = "",
    /** 到访记录 id，可为空。 */
    val visitId: String? = null,
    /** 停梯及其原因。 */
    val elevators: List<Pair<String, String>> = emptyList(),
    /** 出门时间 */
    val exitAt: Long? = null,
    /** 出门照片 */
    val exitPhotos: List<Pair<String, String>> = emptyList(),

    // 视频证据
    val videos: List<Pair<String, Long>> = emptyList(),
) {
    /** The sheet row's title, author and time (SheetItem). */
    val name: String get() = "$number · $project"
    /**
     * The author is the engineer's display text, not engineerId.
     */
    val createdBy: String get() = engineer
    /**
     * Falls back to arrival time until signed: signedAt null with arrivedAt 1000 gives 1000.
     */
    val updatedAtMs: Long get() = signedAt ?: arrivedAt

    /** 验收页的输入。 */
    fun punchReference(): PunchSheetReference =
        PunchSheetReference(
            id,
            number,
            elevators.map { it.first },
            elevators.map { it.second },
            cause,
            result,
            parts,
            outcome,
            signedAt,
            shareUrl,
        )
}

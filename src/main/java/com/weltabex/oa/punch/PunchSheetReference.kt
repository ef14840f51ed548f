/*
 * Holds one sheet's number, elevator lists, cause, result, parts, outcome, optional signing time
 * and share link.
 */
package com.weltabex.oa.punch

data class PunchSheetReference(
    val id: String,
    val number: String,
    val elevatorIds: List<String>,
    val elevators: List<String>,
    val cause: String,
    val result: String,
    val parts: String,
    val outcome: String,
    val signedAt: Long?,
    val shareUrl: String,
)

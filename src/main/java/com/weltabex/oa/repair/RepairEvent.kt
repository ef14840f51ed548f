/*
 * Immutable record of one repair event and the attachments it carries.
 */
package com.weltabex.oa.repair

import java.util.UUID

/**
 * id defaults to a random UUID string, while batchId and partId default to null.
 */
data class RepairEvent(
    val id: String = UUID.randomUUID().toString(),
    val time: Long,
    val actor: String,
    val role: String,
    val title: String,
    val detail: String,
    val batchId: String? = null,
    val partId: String? = null,
    val reason: String = "",
    val result: String = "",
    val attachments: List<RepairAttachment> = emptyList()
)

/*
 * Immutable record of one attached file; id defaults to a random UUID string.
 */
package com.weltabex.oa.repair

import java.util.UUID

data class RepairAttachment(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val path: String,
    val category: String,
    val time: Long,
    val actor: String,
    val demo: Boolean = false
)

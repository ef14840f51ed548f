/*
 * Immutable record of one part request; changing a field means making a new instance with copy().
 */
package com.weltabex.oa.repair

import java.util.UUID

/**
 * id defaults to a random UUID string, revision to 1, classification to null and attachments to an
 * empty list.
 */
data class PartRequest(
    val id: String = UUID.randomUUID().toString(),
    val number: String,
    val name: String,
    val model: String,
    val quantity: Int,
    val purpose: String,
    val status: String,
    val owner: String,
    val nextAction: String,
    val classification: String? = null,
    val revision: Int = 1,
    val attachments: List<RepairAttachment> = emptyList()
)

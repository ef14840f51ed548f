/*
 * Holds one inventory log record as an immutable value.
 */
package com.weltabex.oa.repair

/**
 * Equality and copy cover all thirteen fields, all strings except the Long at.
 */
data class InventoryLog(
    val id: String,
    val kind: String,
    val quantity: String,
    val part: String,
    val model: String,
    val unit: String,
    val employee: String,
    val actor: String,
    val note: String,
    val at: Long,
    val project: String,
    val elevator: String,
    val sheet: String,
)

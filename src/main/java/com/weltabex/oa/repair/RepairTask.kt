/*
 * Immutable value holding four string fields: owner, role, action and kind.
 */
package com.weltabex.oa.repair

data class RepairTask(
    val owner: String,
    val role: String,
    val action: String,
    val kind: String
)

/*
 * One submitted report, with its content, plan and a numeric submittedAt time.
 */
package com.weltabex.oa.management

data class ManagementReport(
    val id: String,
    val employeeId: String,
    val name: String,
    val region: String,
    val date: String,
    val content: String,
    val plan: String,
    val submittedAt: Long
)

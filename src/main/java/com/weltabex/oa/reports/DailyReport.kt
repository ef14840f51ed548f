/*
 * One daily report with every field held as a string; date identifies which entry a submission
 * replaces.
 */
package com.weltabex.oa.reports

data class DailyReport(
    val date: String,
    val name: String,
    val content: String,
    val plan: String,
    val submittedAt: String
)

/*
 * Holds one scheduled work item; nextAction and number default to empty, and all other fields must
 * be supplied.
 */
package com.weltabex.oa.calendar

data class WorkPlan(
    val time: String,
    val kind: String,
    val project: String,
    val elevators: List<String>,
    val summary: String,
    val status: String,
    val nextAction: String = "",
    val source: String,
    val number: String = "",
)

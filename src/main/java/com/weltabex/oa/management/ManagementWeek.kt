/*
 * Groups one week's people, visits, reports and sheets with its today value.
 */
package com.weltabex.oa.management

data class ManagementWeek(
    val today: String,
    val people: List<ManagementPerson>,
    val visits: List<ManagementVisit>,
    val reports: List<ManagementReport>,
    val sheets: List<ManagementSheet>,
)

/*
 * Links an employee, project and elevator, with maintenance and repair flags.
 */
package com.weltabex.oa.auth

data class AppAssignment(
    val employeeId: String,
    val projectId: String,
    val elevatorId: String,
    val maintenance: Boolean,
    val repair: Boolean,
)

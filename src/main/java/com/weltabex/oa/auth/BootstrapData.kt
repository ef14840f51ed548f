/*
 * Groups project, employee and contact lists with optional assignments, defaulting empty, and a
 * nullable user.
 */
package com.weltabex.oa.auth

import com.weltabex.oa.punch.PunchProject

data class BootstrapData(
    val projects: List<PunchProject>,
    val employees: List<AppEmployee>,
    val contacts: List<AppContact>,
    val assignments: List<AppAssignment> = emptyList(),
    val user: AppUser? = null,
)

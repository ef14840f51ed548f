/*
 * Immutable user record: id, login, displayName and role are required, and the rest default to
 * empty strings or false.
 */
package com.weltabex.oa.auth

data class AppUser(
    val id: String,
    val login: String,
    val displayName: String,
    val role: AppRole,
    val phone: String = "",
    val employeeId: String = "",
    val employeeNumber: String = "",
    val avatarUrl: String = "",
    val canManageInventory: Boolean = false,
)

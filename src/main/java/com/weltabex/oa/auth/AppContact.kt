/*
 * Immutable contact record in which projectId may be null but projectName may not.
 */
package com.weltabex.oa.auth

data class AppContact(
    val id: String,
    val name: String,
    val role: String,
    val phone: String,
    val projectId: String?,
    val projectName: String,
)

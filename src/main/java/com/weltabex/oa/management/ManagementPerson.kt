/*
 * One person record with a nullable joinedOn string.
 */
package com.weltabex.oa.management

data class ManagementPerson(
    val id: String,
    val name: String,
    val region: String,
    val joinedOn: String?
)

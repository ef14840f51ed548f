/*
 * Immutable employee record; being a data class, equality compares all six fields.
 */
package com.weltabex.oa.auth

data class AppEmployee(
    val id: String,
    val number: String,
    val name: String,
    val phone: String,
    val role: String,
    val active: Boolean,
)

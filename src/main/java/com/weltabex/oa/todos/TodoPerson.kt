/*
 * Immutable person value with id and name, where region may be omitted when constructing.
 */
package com.weltabex.oa.todos

data class TodoPerson(
    val id: String,
    val name: String,
    val region: String = "",
)

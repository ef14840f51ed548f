/*
 * Groups a list of people with a list of project string pairs.
 */
package com.weltabex.oa.todos

data class TodoOptions(
    val people: List<TodoPerson>,
    val projects: List<Pair<String, String>>,
)

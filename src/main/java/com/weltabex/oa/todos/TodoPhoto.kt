/*
 * Immutable photo value pairing an id with a URL, equal when both fields match.
 */
package com.weltabex.oa.todos

data class TodoPhoto(val id: String, val url: String)

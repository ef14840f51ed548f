package com.weltabex.oa.auth

/** A signed-in user and the token the server issued; demo sessions carry no token. */
data class AuthSession(
    val user: AppUser,
    val token: String,
    val demo: Boolean = false,
)

/** A non-2xx answer from the server: its status and the error text to show. */
class AuthFailure(val status: Int, message: String) : Exception(message)

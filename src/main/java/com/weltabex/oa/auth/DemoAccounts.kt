/*
 * Matches logins against a fixed list of four AppUser records, ignoring case and surrounding
 * whitespace in the login.
 */
package com.weltabex.oa.auth

object DemoAccounts {
    private val accounts = listOf(
        AppUser("demo-worker", "E001", "张伟", AppRole.WORKER),
        AppUser("demo-manager", "M001", "李经理", AppRole.MANAGER),
        AppUser("demo-finance", "F001", "陈会计", AppRole.FINANCE),
        AppUser("demo-owner", "O001", "王总", AppRole.OWNER),
    )

    fun recognizes(login: String) = accounts.any { it.login.equals(login.trim(), ignoreCase = true) }

    fun authenticate(login: String, password: String): AuthSession? {
        // The password must match exactly and is not trimmed; any mismatch or unknown login
        // returns null.
        val user = accounts.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) && password == "beon1234" }
        return user?.let { AuthSession(it, "", true) }
    }
}

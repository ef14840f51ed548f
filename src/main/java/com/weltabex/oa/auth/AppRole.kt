/*
 * Fixed set of account roles, each pairing a lookup key with a display label.
 */
package com.weltabex.oa.auth

enum class AppRole(val key: String, val label: String) {
    WORKER("worker", "工程师"),
    MANAGER("manager", "工程经理"),
    FINANCE("finance", "财务"),
    OWNER("owner", "老板 / 管理层");

    companion object {
        /**
         * Looks the role up by exact key, not label; an unknown key throws IllegalStateException
         * through error.
         */
        fun fromKey(key: String): AppRole = entries.firstOrNull { it.key == key }
            ?: error("账号角色不支持，请联系管理员")
    }
}

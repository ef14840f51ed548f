package com.weltabex.oa.update

/** One published build: version, where the APK lies, its size and SHA-256, and the release notes. */
data class AppRelease(
    val code: Long,
    val name: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: List<String>,
)

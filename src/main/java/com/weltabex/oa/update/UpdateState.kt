/*
 * Holds an immutable update snapshot; the defaults describe an idle, hidden state with nothing
 * received.
 */
package com.weltabex.oa.update

import java.io.File

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: AppRelease? = null,
    val file: File? = null,
    val received: Long = 0L,
    val error: String = "",
    val visible: Boolean = false,
)

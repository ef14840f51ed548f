/*
 * Names the stages an update check and download can be in.
 */
package com.weltabex.oa.update

enum class UpdatePhase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, LATEST, ERROR }

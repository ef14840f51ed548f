/*
 * Immutable record of one punch photo; position and reason may be null.
 */
package com.weltabex.oa.punch

data class PunchPhoto(val path: String, val time: Long, val position: Position?, val abnormal: Boolean, val reason: String?, val watermark: String)

package com.weltabex.oa

/** 考勤序列状态 */
internal enum class AttendanceState { NONE, ENTERED, LEFT }

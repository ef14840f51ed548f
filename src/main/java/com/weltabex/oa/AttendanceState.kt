package com.weltabex.oa

/** 考勤序列状态 */
private enum class AttendanceState { NONE, ENTERED, LEFT }

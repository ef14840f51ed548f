/*
 * Two punch kinds, entry and exit, each with its display label.
 */
package com.weltabex.oa.punch

enum class PunchKind(val label: String) { ENTRY("入场打卡"), EXIT("离场打卡") }

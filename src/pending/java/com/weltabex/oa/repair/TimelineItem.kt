package com.weltabex.oa.repair

/**
 * This class is private, so only code in this file can use it.
 */
private data class TimelineItem(val id: String, val batchId: String?, val events: List<RepairEvent>)

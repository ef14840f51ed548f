package com.weltabex.oa.repair

data class TimelineItem(
    val id: String,
    val batchId: String?,
    val events: List<RepairEvent>,
)

// Events sharing a batch id become one timeline item; the rest stay single. Items are ordered by their first event's time.
private fun timelineItems(events: List<RepairEvent>): List<TimelineItem> {
    val batches = events.filter { it.batchId != null }.groupBy { it.batchId!! }
    val singles = events.filter { it.batchId == null }
        .map { TimelineItem(it.id, null, listOf(it)) }
    val grouped = batches.map { (batchId, batchEvents) ->
        TimelineItem("batch-$batchId", batchId, batchEvents)
    }
    /**
     * first() cannot throw because groupBy never yields empty lists. Batch events keep input
     * order, so first may not be the earliest.
     */
    return (singles + grouped).sortedBy { it.events.first().time }
}

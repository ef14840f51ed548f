/*
 * Notice record whose sender and sentAt default to empty strings when not given.
 */
package com.weltabex.oa.management

data class ManagementNotice(
    val id: String,
    val type: String,
    val targetId: String,
    val time: Long,
    val date: String,
    val title: String,
    val summary: String,
    val sender: String = "",
    val sentAt: String = "",
)

/*
 * Bundles a repair sheet with its creation time, region, reporter, photo and video counts, and
 * signature and PDF links.
 */
package com.weltabex.oa.management

import com.weltabex.oa.repair.RepairSheet

data class ManagementSheet(
    val sheet: RepairSheet,
    val createdAt: Long,
    val region: String,
    val reporter: String,
    val photoCount: Int,
    val videoCount: Int,
    val signatureUrl: String,
    val pdfUrl: String,
)

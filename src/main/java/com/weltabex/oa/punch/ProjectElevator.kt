/*
 * Immutable record of one elevator: identifiers, label, brand, registration number, optional
 * specifications, and assigned, maintenance and repair flags.
 */
package com.weltabex.oa.punch

data class ProjectElevator(
    val id: String,
    val label: String,
    val brand: String,
    val floors: Int?,
    val stops: Int?,
    val doors: Int?,
    val speed: String?,
    val registrationNumber: String,
    val manufacturedOn: String?,
    val assigned: Boolean,
    val maintenance: Boolean,
    val repair: Boolean,
)

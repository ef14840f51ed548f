/*
 * Describes a project site; hasCoordinates is false only when both lat and lon are exactly 0.0, so
 * (0.0, 0.0) gives false but (31.2, 0.0) gives true.
 */
package com.weltabex.oa.punch

data class PunchProject(
    val id: String,
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val elevators: List<String>,
    val assigned: Boolean = true,
    val city: String = "",
    val propertyCompany: String = "",
    val contact: String = "",
    val phone: String = "",
    val checkinRadiusM: Int = 400,
    val hasCoordinates: Boolean = lat != 0.0 || lon != 0.0,
    val coordinateSystem: String = "gcj02",
    val elevatorDetails: List<ProjectElevator> = emptyList(),
) {
    /**
     * Depends on the id alone, whatever the other fields hold.
     */
    val isOther: Boolean get() = id == "other"
}

/*
 * Quantity of one part held by one employee, stored as text.
 */
package com.weltabex.oa.repair

data class InventoryHolder(val employeeId: String, val employee: String, val partId: String, val part: String, val model: String, val unit: String, val quantity: String)

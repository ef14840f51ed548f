/*
 * Stock row for one part, with its quantities kept as strings.
 */
package com.weltabex.oa.repair

data class InventoryItem(val id: String, val name: String, val model: String, val unit: String, val warehouse: String, val held: String, val received: String = "0", val issued: String = "0") {
    /**
     * A blank model gives just the name.
     */
    val title get() = name + if (model.isBlank()) "" else " · $model"
}

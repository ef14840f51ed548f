/*
 * Holds one loaded page; a null nextPage means no further page.
 */
package com.weltabex.oa.repair

data class InventoryData(val parts: List<InventoryItem>, val holders: List<InventoryHolder>, val logs: List<InventoryLog>, val employees: List<Pair<String, String>>, val nextPage: Int?)

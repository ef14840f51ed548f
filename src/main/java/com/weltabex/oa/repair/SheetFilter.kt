/*
 * Three sheet-list filter choices, each carrying its display label.
 */
package com.weltabex.oa.repair

enum class SheetFilter(val label: String) { ALL("全部"), PENDING("待签字"), SIGNED("已签字") }

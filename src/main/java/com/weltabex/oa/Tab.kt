package com.weltabex.oa

/**
 * Declaration order fixes each tab's ordinal; reordering changes any ordinal-based use.
 */
private enum class Tab(val label: String) { HOME("首页"), REPORT("日报"), TICKETS("维修"), TODOS("待办"), ACCOUNT("账户") }

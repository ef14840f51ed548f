/*
 * Backend stand-in (not the company's server): the daily reports. A worker reads and submits their
 * own reports, one per person and date; a later submit for the same date replaces it. Other roles
 * read everyone's. "Today" is the Asia/Shanghai date.
 */
package com.weltabex.oa.stubs

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private val shanghai = ZoneId.of("Asia/Shanghai")

internal fun BackendServer.reportRoutes() {
    route("GET", "/api/v1/mobile/reports/") { call ->
        val account = call.account
        val start = LocalDate.parse(call.query["start"].orEmpty()).toString()
        val end = LocalDate.parse(call.query["end"].orEmpty()).toString()
        val reports = store.reports.filter { report ->
            report.getString("date") in start..end &&
                (account.role != "worker" || report.getString("employee_id") == account.employeeId)
        }.sortedBy { it.getString("date") }
        JSONObject().put("today", LocalDate.now(shanghai).toString()).put("reports", JSONArray(reports))
    }
    route("POST", "/api/v1/mobile/reports/submit/") { call ->
        val account = call.account
        val date = LocalDate.parse(call.body.optString("date")).toString()
        val content = call.body.optString("content").trim()
        if (content.isEmpty()) throw BackendServer.Failure(400, "请填写今日工作内容")
        val now = ZonedDateTime.now(shanghai)
        val report = JSONObject().put("id", "${account.employeeId}-$date").put("employee_id", account.employeeId)
            .put("employee_name", account.name).put("date", date).put("content", content)
            .put("next_plan", call.body.optString("next_plan").trim())
            .put("submitted_at", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
            .put("submitted_at_ms", now.toInstant().toEpochMilli())
        synchronized(store.reports) {
            store.reports.removeAll { it.getString("id") == report.getString("id") }
            store.reports += report
        }
        JSONObject().put("report", report)
    }
}

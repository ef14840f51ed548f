/*
 * Seed data of the backend stand-in: one account per role (logins and passwords in the README),
 * their employees, two projects in Chongqing with elevators, contacts and the worker's assignments.
 */
package com.weltabex.oa.stubs

import org.json.JSONArray
import org.json.JSONObject

object BackendSeed {
    // Employee and sheet ids have the server's form, a UUID: push notices point at them, and the
    // app takes no other target id.
    const val WORKER_EMPLOYEE = "6f1c2a9e-3b7d-4e58-9a10-5c2d8e4b1001"
    const val SIGNED_SHEET = "0b6e4f3a-9d21-4c7e-8f55-1a3b7c9d1001"
    const val UNSIGNED_SHEET = "0b6e4f3a-9d21-4c7e-8f55-1a3b7c9d1002"

    fun accounts() = listOf(
        Account("u-worker", "zhangwei", "worker123", "张伟", "worker", "13500000001", WORKER_EMPLOYEE, "E1001"),
        Account("u-manager", "lijing", "manager123", "李静", "manager", "13500000002", "6f1c2a9e-3b7d-4e58-9a10-5c2d8e4b2001", "M1001", canManageInventory = true),
        Account("u-finance", "chenhui", "finance123", "陈慧", "finance", "13500000003", "6f1c2a9e-3b7d-4e58-9a10-5c2d8e4b3001", "F1001"),
        Account("u-owner", "wangqiang", "owner123", "王强", "owner", "13500000004", "6f1c2a9e-3b7d-4e58-9a10-5c2d8e4b4001", "O1001"),
    )

    fun employees() = JSONArray(
        accounts().map {
            JSONObject().put("id", it.employeeId).put("number", it.employeeNumber).put("name", it.name)
                .put("phone", it.phone).put("role", it.role).put("active", true)
        },
    )

    private fun elevator(id: String, label: String, brand: String, floors: Int, registration: String, assigned: Boolean) =
        JSONObject().put("id", id).put("label", label).put("brand", brand).put("floors", floors).put("stops", floors)
            .put("doors", floors).put("speed", "1.75 m/s").put("registration_number", registration)
            .put("manufactured_on", "2016-05-01").put("assigned", assigned).put("maintenance", assigned).put("repair", assigned)

    fun projects() = JSONArray(
        listOf(
            JSONObject().put("id", "p-xinxin").put("name", "协信中心").put("city", "重庆")
                .put("address", "江北区建新北路 8 号").put("lat", 29.5778).put("lon", 106.5306)
                .put("assigned", true).put("property_company", "协信物业").put("contact", "刘主管").put("phone", "02367001234")
                .put("checkin_radius_m", 400).put("coordinate_system", "gcj02")
                .put(
                    "elevator_details",
                    JSONArray(
                        listOf(
                            elevator("e-xx-1", "1号客梯", "奥的斯", 32, "31105001201601", true),
                            elevator("e-xx-3", "3号货梯", "日立", 32, "31105001201603", true),
                        ),
                    ),
                ),
            JSONObject().put("id", "p-guanyinqiao").put("name", "观音桥商务大厦").put("city", "重庆")
                .put("address", "江北区观音桥步行街 2 号").put("lat", 29.5745).put("lon", 106.5340)
                .put("assigned", false).put("property_company", "观音桥物业").put("contact", "赵经理").put("phone", "02367005678")
                .put("checkin_radius_m", 300).put("coordinate_system", "gcj02")
                .put("elevator_details", JSONArray(listOf(elevator("e-gyq-2-1", "2-1 客梯", "三菱", 24, "31105001201821", false)))),
        ),
    )

    fun contacts() = JSONArray(
        listOf(
            JSONObject().put("id", "c-1").put("name", "刘主管").put("role", "物业主管").put("phone", "02367001234")
                .put("project_id", "p-xinxin").put("project_name", "协信中心"),
            JSONObject().put("id", "c-2").put("name", "赵经理").put("role", "物业经理").put("phone", "02367005678")
                .put("project_id", "p-guanyinqiao").put("project_name", "观音桥商务大厦"),
        ),
    )

    fun assignments() = JSONArray(
        listOf("e-xx-1", "e-xx-3").map {
            JSONObject().put("employee_id", WORKER_EMPLOYEE).put("project_id", "p-xinxin").put("elevator_id", it)
                .put("maintenance", true).put("repair", true)
        },
    )

    /** Two recent repair sheets of the worker's project (one signed), in the shape the app parses. */
    fun repairSheets(): List<JSONObject> {
        val now = System.currentTimeMillis()
        fun sheet(id: String, number: String, elevatorId: String, elevator: String, cause: String, hoursAgo: Long, signed: Boolean) =
            JSONObject().put("id", id).put("number", number).put("projectId", "p-xinxin").put("project", "协信中心")
                .put("elevatorId", elevatorId).put("elevator", elevator).put("engineer", "张伟").put("engineerId", WORKER_EMPLOYEE)
                .put("reportedAt", now - hoursAgo * 3_600_000).put("arrivedAt", now - hoursAgo * 3_600_000 + 1_800_000)
                .put("entryAt", JSONObject.NULL).put("cause", cause).put("result", "已修复，运行正常").put("parts", "无")
                .put("outcome", "修复").put("signedAt", if (signed) now - 3_600_000 else JSONObject.NULL)
                .put("pdfFileUrl", if (signed) "/api/v1/mobile/repair-sheets/$id/pdf/" else JSONObject.NULL)
                .put("shareUrl", "https://portal.example/share/repair-sheets/$id/?token=seed-$id").put("visitId", JSONObject.NULL)
        return listOf(
            sheet(SIGNED_SHEET, "WX-1001", "e-xx-1", "1号客梯", "门机皮带磨损，开关门异响", 20, signed = true),
            sheet(UNSIGNED_SHEET, "WX-1002", "e-xx-3", "3号货梯", "平层不准", 30, signed = false),
        )
    }

    private fun repair(id: String, number: String, elevator: String, issue: String, status: String, faultStatus: String, workStatus: String, task: JSONObject?) =
        JSONObject().put("id", id).put("number", number).put("projectId", "p-xinxin").put("projectName", "协信中心")
            .put("elevator", elevator).put("issue", issue).put("reporter", "刘主管").put("recordedBy", "李静").put("source", "物业报修")
            .put("reportedAt", 1_796_000_000_000L).put("assignee", "张伟").put("assigneeId", WORKER_EMPLOYEE).put("managerOpinion", "")
            .put("faultStatus", faultStatus).put("workStatus", workStatus).put("status", status).put("updatedAt", "1")
            .put("tasks", JSONArray(listOfNotNull(task))).put("events", JSONArray()).put("parts", JSONArray())

    /** Two orders on the worker's project: one waiting for him, one resolved. */
    fun repairs() = listOf(
        repair(
            "r-1001", "WX-1001", "1号客梯", "轿厢门关闭异常", "processing", "待处理", "待现场处理",
            JSONObject().put("owner", "张伟").put("role", "工程师").put("action", "到场处理故障").put("kind", "visit"),
        ),
        repair("r-1002", "WX-1002", "3号货梯", "平层偏差", "closed", "已确认解决", "处理完成", null),
    )

    /** Three parts in the warehouse (the stock's own fields: id, name, model, unit, warehouse). */
    fun inventoryParts() = listOf(
        JSONObject().put("id", "part-belt").put("name", "门机皮带").put("model", "HTD-5M").put("unit", "条").put("warehouse", "10"),
        JSONObject().put("id", "part-sensor").put("name", "平层感应器").put("model", "GLS-126").put("unit", "个").put("warehouse", "4"),
        JSONObject().put("id", "part-oil").put("name", "导轨油").put("model", "").put("unit", "升").put("warehouse", "12.5"),
    )
}

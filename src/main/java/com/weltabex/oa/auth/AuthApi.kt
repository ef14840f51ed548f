/*
 * Calls an HTTPS JSON service under the /api/v1/ prefix for a signed-in user and turns its replies
 * into app model objects. Most public suspend methods build an optional JSONObject body, send it
 * with the session's bearer token through request, and map the reply with userFromJson or
 * bootstrapFromJson. login creates a session from scratch, while me returns a copy of an existing
 * one. avatar opens its own connection because the reply is raw bytes. All network work runs on
 * Dispatchers.IO, and a failing HTTP status becomes an AuthFailure.
 */
package com.weltabex.oa.auth

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.weltabex.oa.punch.ProjectElevator
import com.weltabex.oa.punch.PunchProject
import org.json.JSONObject

/**
 * Trailing slashes on base are stripped before /api/v1/ is appended, so a base with or without a
 * trailing slash gives the same URL.
 */
class AuthApi(private val base: String = "https://oa.example") {
    suspend fun login(login: String, password: String): AuthSession {
        // Only the login name is trimmed; the password is sent exactly as typed.
        val payload = JSONObject().put("login", login.trim()).put("password", password)
        val data = request("auth/login", "POST", payload)
        // The reply must hold a "user" object and a "token" string, otherwise getJSONObject or
        // getString throws JSONException.
        return AuthSession(user = userFromJson(data.getJSONObject("user")), token = data.getString("token"))
    }

    suspend fun me(session: AuthSession): AuthSession {
        val data = request("auth/me", "GET", token = session.token)
        // copy keeps the existing token and replaces only the user.
        return session.copy(user = userFromJson(data.getJSONObject("user")))
    }

    suspend fun logout(session: AuthSession) {
        // Passing an empty JSONObject rather than null makes request send a body, with doOutput
        // set and a JSON Content-Type.
        request("auth/logout", "POST", JSONObject(), token = session.token)
    }

    suspend fun changePassword(session: AuthSession, oldPassword: String, newPassword: String) {
        request(
            "auth/password",
            "POST",
            JSONObject().put("old_password", oldPassword).put("new_password", newPassword),
            token = session.token
        )
    }

    suspend fun uploadAvatar(session: AuthSession, bytes: ByteArray): AppUser {
        // NO_WRAP keeps the Base64 text on one line, so no newline characters end up inside the
        // JSON string.
        val payload = JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        return userFromJson(request("auth/avatar", "POST", payload, token = session.token).getJSONObject("user"))
    }

    suspend fun avatar(session: AuthSession): ByteArray = withContext(Dispatchers.IO) {
        // The trailing slash matches the endpoint form that request builds for the JSON calls.
        val url = URL("${base.trimEnd('/')}/api/v1/auth/avatar/")
        require(url.protocol == "https") { "账户服务必须使用HTTPS" }
        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = 12_000
            readTimeout = 12_000
            // Redirects are not followed, so a 3xx reply fails the status check below instead of
            // being chased.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer ${session.token}")
            try {
                // Only exactly 200 is accepted here; any other status, including other 2xx codes,
                // throws.
                if (responseCode != HttpURLConnection.HTTP_OK) throw AuthFailure(responseCode, "头像暂时无法读取，请重试")
                inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The limit is checked before writing, so reading stops as soon as the
                        // total would pass 512 KiB; for example 520,000 bytes already buffered
                        // plus an 8,192-byte read gives 528,192, which exceeds 524,288 and throws
                        // IllegalArgumentException.
                        require(output.size() + count <= 512 * 1024) { "头像大小不正确" }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }.also { require(it.size <= 512 * 1024) { "头像大小不正确" } }
            } finally {
                // Runs both after a successful read and when a status or size check throws.
                disconnect()
            }
        }
    }

    /**
     * start and end are URL-encoded so characters such as spaces or ampersands cannot break the
     * query string, which request keeps after the trailing slash.
     */
    suspend fun reports(session: AuthSession, start: String, end: String): JSONObject =
        request(
            "mobile/reports?start=${URLEncoder.encode(start, "UTF-8")}&end=${URLEncoder.encode(end, "UTF-8")}",
            "GET",
            token = session.token
        )

    suspend fun submitReport(session: AuthSession, date: String, content: String, plan: String): JSONObject =
        request(
            "mobile/reports/submit",
            "POST",
            JSONObject().put("date", date).put("content", content).put("next_plan", plan),
            token = session.token
        )

    suspend fun bootstrap(session: AuthSession): BootstrapData =
        bootstrapFromJson(request("mobile/bootstrap", "GET", token = session.token))

    internal suspend fun request(
        path: String,
        method: String,
        data: JSONObject? = null,
        token: String? = null,
        readTimeoutMs: Int = 12_000
    ): JSONObject = withContext(Dispatchers.IO) {
        // Ensure a trailing slash on the path, keeping any query string after it
        val endpoint = path.substringBefore("?").trimEnd('/') + "/" +
            if ("?" in path) "?${path.substringAfter("?")}" else ""
        // For example "auth/login" becomes ".../api/v1/auth/login/" and
        // "mobile/reports?start=a&end=b" becomes ".../api/v1/mobile/reports/?start=a&end=b".
        val url = URL("${base.trimEnd('/')}/api/v1/$endpoint")
        // The scheme is checked before any connection is opened, so a non-HTTPS base throws
        // IllegalArgumentException without network traffic.
        require(url.protocol == "https") { "登录服务必须使用HTTPS" }
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        // Only the read timeout can be changed per call; the connect timeout is fixed at 12
        // seconds.
        connection.readTimeout = readTimeoutMs
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            if (data != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes as UTF-8, matching the UTF-8 reader used for the
                // reply.
                connection.outputStream.use { it.write(data.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // errorStream can be null, so the safe calls and orEmpty turn a missing body into an
            // empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val payload = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty JSONObject, so a 2xx reply with no JSON
            // makes callers' getJSONObject or getString throw.
            val json = runCatching { JSONObject(payload) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // The server's "error" field becomes the message when present, otherwise a
                // fallback text with the status code.
                throw AuthFailure(status, json.optString("error", "服务暂不可用（HTTP $status）"))
            }
            json
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * id, login, display_name and role are required and throw when absent; the remaining fields fall
 * back to an empty string or false.
 */
fun userFromJson(json: JSONObject) = AppUser(
    id = json.getString("id"),
    login = json.getString("login"),
    displayName = json.getString("display_name"),
    role = AppRole.fromKey(json.getString("role")),
    phone = json.optString("phone"),
    employeeId = json.optString("employee_id"),
    employeeNumber = json.optString("employee_number"),
    avatarUrl = json.optString("avatar_url"),
    canManageInventory = json.optBoolean("can_manage_inventory"),
)

/**
 * Uses the same keys userFromJson reads, so a user written here can be parsed back.
 */
internal fun userToJson(user: AppUser): JSONObject = JSONObject()
    .put("id", user.id).put("login", user.login).put("display_name", user.displayName).put("role", user.role.key)
    .put("phone", user.phone).put("employee_id", user.employeeId).put("employee_number", user.employeeNumber)
    .put("avatar_url", user.avatarUrl).put("can_manage_inventory", user.canManageInventory)

/**
 * A missing or non-array key yields an empty list; an element that is not an object makes
 * getJSONObject throw.
 */
private fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

/**
 * isNull is true both for a missing key and for JSON null, so either case gives null.
 */
private fun JSONObject.nullableInt(key: String): Int? = if (isNull(key)) null else getInt(key)

private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * The top-level "user" is optional and becomes null when absent.
 */
fun bootstrapFromJson(json: JSONObject) = BootstrapData(
    projects = json.objects("projects").map { project ->
        PunchProject(
            id = project.getString("id"),
            name = project.getString("name"),
            address = project.optString("address"),
            lat = project.optDouble("lat", 0.0),
            lon = project.optDouble("lon", 0.0),
            elevators = project.objects("elevator_details").map { it.getString("label") },
            assigned = project.optBoolean("assigned", true),
            city = project.optString("city"),
            propertyCompany = project.optString("property_company"),
            contact = project.optString("contact"),
            phone = project.optString("phone"),
            checkinRadiusM = project.optInt("checkin_radius_m", 400),
            coordinateSystem = project.optString("coordinate_system", "gcj02"),
            elevatorDetails = project.objects("elevator_details").map {
                // The arguments are positional, so their order must follow the constructor's
                // parameter order.
                ProjectElevator(
                    it.getString("id"), it.getString("label"), it.optString("brand"), it.nullableInt("floors"),
                    it.nullableInt("stops"), it.nullableInt("doors"), it.nullableString("speed"),
                    it.optString("registration_number"), it.nullableString("manufactured_on"),
                    it.optBoolean("assigned"), it.optBoolean("maintenance"), it.optBoolean("repair"),
                )
            },
        )
    },
    employees = json.objects("employees").map {
        // Employees are treated as active unless the server sends active as false.
        AppEmployee(it.getString("id"), it.optString("number"), it.getString("name"), it.optString("phone"), it.optString("role"), it.optBoolean("active", true))
    },
    contacts = json.objects("contacts").map {
        // project_id stays null when the contact has no project or the field is JSON null.
        AppContact(it.getString("id"), it.getString("name"), it.optString("role"), it.optString("phone"), it.nullableString("project_id"), it.optString("project_name"))
    },
    assignments = json.objects("assignments").map {
        AppAssignment(it.getString("employee_id"), it.getString("project_id"), it.getString("elevator_id"), it.optBoolean("maintenance"), it.optBoolean("repair"))
    },
    user = json.optJSONObject("user")?.let(::userFromJson),
)

/*
 * Fetches management data for the signed-in session from the mobile API and turns the JSON into
 * management model objects. It also downloads attachments under size limits. The week, sheet and
 * notices calls go through AuthApi.request with the session token and read arrays through
 * objects(). The week and sheet calls share parseSheet, which passes the common sheet fields to
 * SheetApi.parse. Image and PDF downloads both go through bytes, each with its own byte limit,
 * while video playback is passed to RepairVideoApi.
 */
package com.weltabex.oa.management

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.weltabex.oa.auth.AuthApi
import com.weltabex.oa.auth.AuthFailure
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.readVisit
import com.weltabex.oa.repair.RepairVideoApi
import com.weltabex.oa.repair.SheetApi
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The session token is read again on each request, so a token replaced in the session is used by
 * later calls.
 */
class ManagementApi(private val session: AuthSession, data: BootstrapData) : ManagementSource {
    private val auth = AuthApi()
    private val sheets = SheetApi(session, data)

    override suspend fun week(start: String): ManagementWeek {
        val json = auth.request("mobile/management/week?start=$start", "GET", token = session.token)
        val today = json.getString("today")
        val employees = json.getJSONArray("employees").objects().map {
            // A JSON null joined_on becomes a Kotlin null, and a missing region becomes an empty
            // string through optString.
            ManagementPerson(it.getString("id"), it.getString("name"), it.optString("region"), if (it.isNull("joined_on")) null else it.getString("joined_on"))
        }
        val visits = json.getJSONArray("visits").objects().map {
            // Visit fields come from readVisit on the same object, and this type adds employeeId
            // and region. Visit keys are camelCase while report keys are snake_case, and each must
            // match the server exactly.
            ManagementVisit(it.readVisit(), it.getString("employeeId"), it.optString("region"))
        }
        val reports = json.getJSONArray("reports").objects().map {
            ManagementReport(
                it.getString("id"), it.getString("employee_id"), it.getString("employee_name"), it.optString("region"),
                it.getString("date"), it.getString("content"), it.getString("next_plan"), it.getLong("submitted_at_ms")
            )
        }
        return ManagementWeek(
            today, employees, visits, reports,
            json.getJSONArray("sheets").objects().map(::parseSheet)
        )
    }

    override suspend fun sheet(id: String): ManagementSheet {
        val json = auth.request("mobile/management/sheets/$id", "GET", token = session.token)
        // This response nests the sheet under "sheet", but week returns sheets as a bare array.
        return parseSheet(json.getJSONObject("sheet"))
    }

    override suspend fun notices(): List<ManagementNotice> {
        val json = auth.request("mobile/management/notifications", "GET", token = session.token)
        return json.getJSONArray("notifications").objects().map {
            ManagementNotice(
                it.getString("id"), it.getString("type"), it.getString("targetId"), it.getLong("time"),
                it.getString("date"), it.getString("title"), it.optString("summary")
            )
        }
    }

    private suspend fun bytes(path: String, limit: Int): ByteArray = withContext(Dispatchers.IO) {
        // The path must sit under /api/v1/mobile/ and contain no "..". Otherwise this throws
        // IllegalArgumentException before any connection is opened.
        require(path.startsWith("/api/v1/mobile/") && !path.contains(".."))
        val connection = URL("https://portal.example$path").openConnection() as HttpURLConnection
        try {
            // Automatic redirects are off so that a 302 reaches the branch below. Any other 3xx
            // code falls to the else branch and fails there as a non-200 response.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 12_000
            connection.readTimeout = 25_000
            // The bearer token goes only to the first host. The redirected request sets no
            // Authorization header.
            connection.setRequestProperty("Authorization", "Bearer ${session.token}")
            if (connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // Redirects are only followed to HTTPS object storage hosts
                val redirect = URL(connection.getHeaderField("Location"))
                require(redirect.protocol == "https" && redirect.host.endsWith(".aliyuncs.com")) { "附件地址不正确" }
                val redirected = redirect.openConnection() as HttpURLConnection
                try {
                    redirected.instanceFollowRedirects = false
                    redirected.connectTimeout = 12_000
                    redirected.readTimeout = 25_000
                    require(redirected.responseCode == HttpURLConnection.HTTP_OK) { "附件暂无法读取" }
                    redirected.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // The check runs on the running total before each write. With a 12 MiB
                            // limit, 100 bytes below it, a full 8192-byte read throws and drops
                            // everything read so far.
                            require(output.size() + count <= limit)
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                } finally {
                    redirected.disconnect()
                }
            } else {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    // A failure on the direct path carries the HTTP status in AuthFailure. A
                    // failure on the redirect path throws IllegalArgumentException instead.
                    throw AuthFailure(connection.responseCode, "附件暂无法读取，请重试")
                }
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        require(output.size() + count <= limit) { "附件过大" }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
            }
        } finally {
            // This outer disconnect runs after the inner finally has closed any redirected
            // connection.
            connection.disconnect()
        }
    }

    override suspend fun image(path: String): Bitmap = withContext(Dispatchers.IO) {
        val source = bytes(path, 12 * 1024 * 1024)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // bitmap.
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        var sample = 1
        val longest = max(bounds.outWidth, bounds.outHeight)
        // For a 4000×3000 image the loop goes 4000→2000→1000, so sample ends at 4. If the bounds
        // decode fails, the sizes are -1, sample stays 1 and the decode below throws.
        while (longest / sample > 1800) sample *= 2
        BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("图片无法读取")
    }

    /**
     * PDFs are returned as raw bytes with a 30 MiB cap and are not parsed here.
     */
    override suspend fun pdf(path: String): ByteArray = bytes(path, 30 * 1024 * 1024)

    /**
     * A new RepairVideoApi is created on each call and uses the same session.
     */
    override suspend fun video(id: String): String = RepairVideoApi(session).playback(id)

    /**
     * The isNull checks turn a JSON null URL into an empty string instead of the text optString
     * would return. A missing photoCount or videoCount becomes 0.
     */
    private fun parseSheet(json: JSONObject): ManagementSheet =
        ManagementSheet(sheets.parse(json), json.getLong("createdAt"), json.optString("region"), json.optString("reporter"), json.optInt("photoCount"), json.optInt("videoCount"), json.optString("signatureUrl").takeUnless { json.isNull("signatureUrl") }.orEmpty(), json.optString("pdfFileUrl").takeUnless { json.isNull("pdfFileUrl") }.orEmpty())
}

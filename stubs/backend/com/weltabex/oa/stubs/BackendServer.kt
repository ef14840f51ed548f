/*
 * Backend stand-in (not the company's server): one HTTPS server on 127.0.0.1:443 that answers for
 * oa.example, portal.example, updates.example and the object-storage name, all mapped to this
 * machine by the JVM's hosts file. It keeps its own store, seeded by BackendSeed: accounts with
 * passwords, employees, projects with elevators, contacts and assignments. Tokens are issued at
 * login and refused after logout. Errors are {"error": "…"}.
 */
package com.weltabex.oa.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(val store: BackendStore = BackendStore()) {
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private val routes = mutableListOf<Route>()

    /** One request as the handlers see it: path groups, query, JSON body and the signed-in account. */
    class Call(val exchange: HttpExchange, val groups: List<String>, val store: BackendStore) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
        val body: JSONObject by lazy { runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }
        val token: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

        /** The account behind the Bearer token; a missing or revoked token ends the call with 401. */
        val account: Account by lazy { token?.let(store::accountForToken) ?: throw Failure(401, "登录已失效，请重新登录") }
    }

    class Failure(val status: Int, message: String) : Exception(message)

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any)

    fun route(method: String, pattern: String, handler: (Call) -> Any) {
        routes += Route(method, Regex(pattern), handler)
    }

    init {
        route("POST", "/api/v1/auth/login/") { call ->
            val account = store.authenticate(call.body.optString("login"), call.body.optString("password"))
                ?: throw Failure(401, "账号或密码不正确")
            JSONObject().put("token", store.issueToken(account)).put("user", account.toJson())
        }
        route("GET", "/api/v1/auth/me/") { call -> JSONObject().put("user", call.account.toJson()) }
        route("POST", "/api/v1/auth/logout/") { call ->
            call.account
            store.revoke(call.token!!)
            JSONObject()
        }
        route("GET", "/api/v1/mobile/bootstrap/") { call -> store.bootstrap(call.account) }
        managementRoutes() // first: its portal.example photo route answers before visitRoutes' own
        accountRoutes()
        reportRoutes()
        visitRoutes()
        updateRoutes()
        todoRoutes()
        repairRoutes()
        inventoryRoutes()
        sheetRoutes()
        videoRoutes()
    }

    fun start() {
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("backend.keystore")).inputStream().use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        // The JDK's own provider, whatever Robolectric put first in the provider list.
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool()
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = pool
            createContext("/") { exchange -> exchange.use(::handle) }
            start()
        }
        executor = pool
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val matches = routes.filter { it.pattern.matches(path) }
        val route = matches.firstOrNull { it.method == exchange.requestMethod }
        try {
            if (route == null) throw Failure(if (matches.isEmpty()) 404 else 405, "接口不存在")
            val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1)
            when (val result = route.handler(Call(exchange, groups, store))) {
                is Reply -> result.send(exchange)
                else -> Reply(200, result.toString().toByteArray(), "application/json").send(exchange)
            }
        } catch (failure: Failure) {
            error(failure.status, failure.message.orEmpty()).send(exchange)
        } catch (failure: Exception) {
            // A request the store cannot take (a missing field, a bad value) is the client's fault.
            error(400, failure.message ?: "请求不正确").send(exchange)
        }
    }

    /** A response other than plain JSON: another status, raw bytes, or a redirect. */
    class Reply(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String? = null, val location: String? = null) {
        fun send(exchange: HttpExchange) {
            type?.let { exchange.responseHeaders.set("Content-Type", it) }
            location?.let { exchange.responseHeaders.set("Location", it) }
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        fun error(status: Int, message: String) =
            Reply(status, JSONObject().put("error", message).toString().toByteArray(), "application/json")
    }
}

/** A signed-in person: the login, the password the server checks, and the user the app reads. */
data class Account(
    val id: String,
    val login: String,
    val password: String,
    val name: String,
    val role: String,
    val phone: String,
    val employeeId: String,
    val employeeNumber: String,
    val canManageInventory: Boolean = false,
    val avatarUrl: String = "",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("login", login).put("display_name", name).put("role", role).put("phone", phone)
        .put("employee_id", employeeId).put("employee_number", employeeNumber).put("avatar_url", avatarUrl)
        .put("can_manage_inventory", canManageInventory)
}

/** Everything the stand-in knows; what the app posts is kept here and read back later. */
class BackendStore {
    val accounts = BackendSeed.accounts().toMutableList()
    val employees: JSONArray = BackendSeed.employees()
    val projects: JSONArray = BackendSeed.projects()
    val contacts: JSONArray = BackendSeed.contacts()
    val assignments: JSONArray = BackendSeed.assignments()
    val reports = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    val visits = mutableListOf<JSONObject>()
    val visitPhotos = ConcurrentHashMap<String, ByteArray>()
    val repairSheets = BackendSeed.repairSheets().toMutableList()
    private val tokens = ConcurrentHashMap<String, String>()
    /** Avatar bytes by account id, and push bindings by installation id. */
    val avatars = ConcurrentHashMap<String, ByteArray>()
    val pushDevices = ConcurrentHashMap<String, JSONObject>()

    /** The login may be the account name, the employee number or the phone number. */
    fun authenticate(login: String, password: String): Account? = accounts.firstOrNull {
        login.trim() in setOf(it.login, it.employeeNumber, it.phone) && it.password == password
    }

    fun issueToken(account: Account): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = account.id }

    fun accountForToken(token: String): Account? = tokens[token]?.let { id -> accounts.firstOrNull { it.id == id } }

    fun revoke(token: String) {
        tokens.remove(token)
    }

    /** Revokes every token of one account, as a password reset by the administrator does. */
    fun revokeAll(accountId: String) {
        tokens.values.removeAll { it == accountId }
    }

    fun bootstrap(account: Account): JSONObject = JSONObject()
        .put("user", account.toJson())
        .put("projects", projects)
        .put("employees", employees)
        .put("contacts", contacts)
        .put("assignments", assignments)
}

// A stand-in for the app's backend (sign-in, the mobile API and the company logo files), which
// can't be had here. It serves plain HTTP on 127.0.0.1 from OkHttp's MockWebServer, keeps its
// state (accounts, tokens, watchlists, devices) in memory and computes every answer from that
// state and the data files in stubs/backend/data (read relative to the project root).
package com.privira.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import javax.imageio.ImageIO
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Start with `BackendStandIn().start()`: it listens on 127.0.0.1 and points the app's three base
 * addresses (system properties privira.api.url, privira.auth.url, privira.logos.url) at itself.
 * [accessSeconds] (at most 300) and [refreshSeconds] are the token lifetimes it hands out.
 */
class BackendStandIn(
    private val accessSeconds: Long = 300,
    private val refreshSeconds: Long = 30L * 24 * 3600,
    private val data: File = File("stubs/backend/data"),
) {
    class Account(val subject: String, val email: String, val password: String, val name: String, val role: String, var verified: Boolean) {
        val pins = mutableListOf<String>()
        /** deviceId -> push token. */
        val devices = linkedMapOf<String, String>()
        /** The account's server-side opt-in to entry alerts. */
        var notifications = false
    }

    private class Chain(val subject: String) { var revoked = false }
    private class Grant(val chain: Chain, val expiresAt: Long)
    private class Fail(val status: Int, val code: String) : Exception(code)

    val accounts: MutableList<Account> = JSONArray(File(data, "accounts.json").readText()).objects().map {
        Account(it.getString("subject"), it.getString("email"), it.getString("password"), it.getString("name"),
            it.getString("role"), it.getBoolean("verified")).apply { pins += it.getJSONArray("pins").strings() }
    }.toMutableList()
    /** Every mail it would have sent, as (address, link); register's verification links land here. */
    val mail = mutableListOf<Pair<String, String>>()

    private val access = HashMap<String, Grant>()
    private val refresh = HashMap<String, Grant>()
    private val verifyTokens = HashMap<String, Account>()
    private val cursors = HashMap<String, Int>()
    private val instruments = JSONArray(File(data, "instruments.json").readText()).objects()
    private val articles = JSONArray(File(data, "articles.json").readText()).objects()
        .sortedByDescending { Instant.parse(it.getString("publishedAt")) }
    private val logoFiles = File("src/main/assets/company-logo-files.txt").readLines().map { it.trim() }.filter { it.isNotEmpty() }
    private val quant = QuantData(File(data, "symbols"))
    private val random = SecureRandom()
    private val server = MockWebServer()

    /** The root address, such as http://127.0.0.1:41234/, once started. */
    lateinit var url: String
        private set

    fun start(): BackendStandIn {
        require(accessSeconds in 1..300)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@BackendStandIn) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}/"
        System.setProperty("privira.api.url", url + "mobile/v1/")
        System.setProperty("privira.auth.url", url + "mobile/v1/auth/")
        System.setProperty("privira.logos.url", url + "mobile-assets/company-logos/v1/")
        return this
    }

    fun shutdown() = server.shutdown()

    fun account(email: String): Account? = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return text(400, "Bad request")
        val path = url.pathSegments
        val method = request.method.orEmpty()
        val body = request.body.readUtf8()
        return try {
            when {
                path.take(3) == listOf("mobile", "v1", "auth") -> auth(method, path.drop(3).joinToString("/"), url, body)
                path.take(2) == listOf("mobile", "v1") -> api(method, path.drop(2), url, request.getHeader("Authorization"), body)
                path.take(3) == listOf("mobile-assets", "company-logos", "v1") && path.size == 4 && method == "GET" -> logo(path[3])
                else -> throw Fail(404, "NOT_FOUND")
            }
        } catch (fail: Fail) {
            json(fail.status, JSONObject().put("error", JSONObject().put("code", fail.code)))
        } catch (_: JSONException) {
            json(400, JSONObject().put("error", JSONObject().put("code", "INVALID_REQUEST")))
        }
    }

    // ---- auth/<op> ----

    private fun auth(method: String, op: String, url: HttpUrl, body: String): MockResponse {
        if (op == "verify" && method == "GET") {
            val account = verifyTokens.remove(url.queryParameter("token"))
                ?: return text(404, "This verification link is unknown or was already used.")
            account.verified = true
            return text(200, "Email verified for ${account.email}. Return to the app and sign in.")
        }
        if (method != "POST") throw Fail(405, "METHOD_NOT_ALLOWED")
        val input = try { JSONObject(body) } catch (_: JSONException) { throw Fail(400, "AUTH_INVALID_INPUT") }
        val now = System.currentTimeMillis()
        return when (op) {
            "login" -> {
                val account = account(input.optString("email"))
                if (account == null || account.password != input.optString("password")) throw Fail(401, "AUTH_INVALID_CREDENTIALS")
                if (!account.verified) throw Fail(403, "AUTH_ACCOUNT_SETUP_REQUIRED")
                json(200, issue(Chain(account.subject), now))
            }
            "refresh" -> {
                // Rotating: a refresh token works once, then it is unknown.
                val old = refresh.remove(input.optString("refreshToken"))
                if (old == null || old.chain.revoked || old.expiresAt <= now) throw Fail(401, "AUTH_SESSION_EXPIRED")
                json(200, issue(old.chain, now))
            }
            "logout" -> {
                // Revokes the whole session: its refresh token and every access token issued in it.
                refresh.remove(input.optString("refreshToken"))?.chain?.revoked = true
                json(200, JSONObject().put("signedOut", true))
            }
            "register" -> {
                val email = input.optString("email").trim()
                val password = input.optString("password")
                val name = "${input.optString("firstName")} ${input.optString("lastName")}".trim()
                if (name.isEmpty() || !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) || password.length < 12) {
                    throw Fail(400, "AUTH_INVALID_INPUT")
                }
                // An address already in use gets the same answer and no new account.
                if (account(email) == null) {
                    val account = Account("usr_" + token(6), email, password, name, "customer", verified = false)
                    accounts += account
                    val token = token(24)
                    verifyTokens[token] = account
                    val link = "${this.url}mobile/v1/auth/verify?token=$token"
                    mail += email to link
                    println("Backend stand-in: verification mail to $email: $link")
                }
                json(202, JSONObject().put("accepted", true))
            }
            // Every address gets the same answer, whether or not an account uses it.
            "password-reset" -> json(202, JSONObject().put("accepted", true))
            else -> throw Fail(404, "NOT_FOUND")
        }
    }

    private fun issue(chain: Chain, now: Long): JSONObject {
        val accessToken = "at_" + token(32)
        val refreshToken = "rt_" + token(32)
        access[accessToken] = Grant(chain, now + accessSeconds * 1000)
        refresh[refreshToken] = Grant(chain, now + refreshSeconds * 1000)
        return JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken)
            .put("expiresIn", accessSeconds).put("refreshExpiresIn", refreshSeconds).put("tokenType", "Bearer")
    }

    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- the mobile API ----

    private fun api(method: String, path: List<String>, url: HttpUrl, authorization: String?, body: String): MockResponse {
        val now = System.currentTimeMillis()
        val grant = authorization?.takeIf { it.startsWith("Bearer ") }?.let { access[it.removePrefix("Bearer ")] }
        if (grant == null || grant.chain.revoked || grant.expiresAt <= now) throw Fail(401, "UNAUTHENTICATED")
        val account = accounts.first { it.subject == grant.chain.subject }
        if (account.role != "customer") throw Fail(403, "MOBILE_ACCOUNT_NOT_ALLOWED")
        val route = "$method ${path.joinToString("/")}"
        return json(200, when {
            route == "GET me" -> JSONObject().put("subject", account.subject).put("email", account.email)
                .put("name", account.name).put("role", account.role).put("emailVerified", account.verified)
            route == "GET me/watchlist" -> watchlist(account)
            path.size == 4 && path.take(3) == listOf("me", "watchlist", "pins") && method in setOf("PUT", "DELETE") ->
                pin(account, symbol(path[3]), method == "PUT")
            route == "GET instruments/search" -> search(url.queryParameter("q").orEmpty().trim())
            route == "GET news" -> news(account, url)
            route == "GET quant-v3/view" -> quant.view(symbol(url.queryParameter("symbol")), Instant.ofEpochMilli(now))
            route == "POST athena/messages" -> athena(JSONObject(body), Instant.ofEpochMilli(now))
            route == "GET notifications/preferences" -> preferences(account)
            route == "PUT notifications/preferences" -> {
                val enabled = JSONObject(body).get("enabled") as? Boolean ?: throw Fail(400, "INVALID_REQUEST")
                if (enabled && account.devices.isEmpty()) throw Fail(409, "DEVICE_REGISTRATION_REQUIRED")
                account.notifications = enabled
                preferences(account)
            }
            path.size == 3 && path.take(2) == listOf("notifications", "devices") && method == "PUT" -> {
                val input = JSONObject(body)
                val token = input.optString("token").trim()
                if (token.isEmpty() || input.optString("platform") != "android") throw Fail(400, "INVALID_REQUEST")
                if (path[2] !in account.devices && account.devices.size >= 5) throw Fail(409, "DEVICE_LIMIT")
                account.devices[path[2]] = token
                JSONObject().put("deviceId", path[2]).put("registered", true)
            }
            path.size == 3 && path.take(2) == listOf("notifications", "devices") && method == "DELETE" -> {
                account.devices.remove(path[2])
                JSONObject().put("deviceId", path[2]).put("registered", false)
            }
            else -> throw Fail(404, "NOT_FOUND")
        })
    }

    private fun symbol(value: String?): String =
        value?.takeIf { it.length in 1..15 && it.matches(Regex("[A-Z][A-Z0-9]*(?:[.-][A-Z0-9]+)?")) } ?: throw Fail(400, "INVALID_SYMBOL")

    private fun watchlist(account: Account) = JSONObject()
        .put("pins", JSONArray(account.pins.map { JSONObject().put("symbol", it) }))
        .put("usedSymbolCount", account.pins.size).put("maximumSymbolCount", MAX_PINS)

    private fun pin(account: Account, symbol: String, pinned: Boolean): JSONObject {
        if (pinned && symbol !in account.pins) {
            if (account.pins.size >= MAX_PINS) throw Fail(409, "WATCHLIST_FULL")
            account.pins += symbol
        } else if (!pinned) {
            account.pins -= symbol
        }
        return watchlist(account)
    }

    private fun search(q: String): JSONObject {
        val found = if (q.isEmpty()) emptyList() else instruments.filter {
            it.getString("symbol").startsWith(q, ignoreCase = true) || it.getString("name").contains(q, ignoreCase = true)
        }
        return JSONObject().put("results", JSONArray(found.take(20).map { JSONObject().put("symbol", it["symbol"]).put("name", it["name"]) }))
    }

    private fun news(account: Account, url: HttpUrl): JSONObject {
        val category = url.queryParameter("category") ?: "all"
        val symbols = url.queryParameter("symbols")?.split(',')?.filter { it.isNotBlank() } ?: account.pins
        val list = articles.filter { article ->
            when (category) {
                "all" -> true
                "technology", "finance" -> article.getString("category") == category
                "watchlist" -> article.getJSONArray("symbols").strings().any { it in symbols }
                else -> throw Fail(400, "INVALID_NEWS_CATEGORY")
            }
        }
        val cursor = url.queryParameter("cursor")
        val offset = if (cursor == null) 0 else cursors[cursor] ?: throw Fail(400, "INVALID_NEWS_CURSOR")
        val next = if (offset + NEWS_PAGE < list.size) "nc_" + token(12) else null
        if (next != null) cursors[next] = offset + NEWS_PAGE
        return JSONObject().put("category", category).put("items", JSONArray(list.drop(offset).take(NEWS_PAGE)))
            .put("nextCursor", next ?: JSONObject.NULL).put("updatedAt", Instant.now().toString())
            .put("stale", false).put("partial", false).put("tickerNews", true)
    }

    private fun athena(input: JSONObject, now: Instant): JSONObject {
        val symbol = symbol(input.optString("symbol"))
        val message = input.optString("message").trim()
        if (message.isEmpty()) throw Fail(400, "INVALID_REQUEST")
        val (text, asOf) = quant.brief(symbol, message, now)
        return JSONObject().put("symbol", symbol).put("availability", "AVAILABLE").put("asOf", asOf).put("text", text)
    }

    private fun preferences(account: Account) = JSONObject().put("available", true).put("enabled", account.notifications)

    // ---- logo files ----

    private fun logo(file: String): MockResponse {
        if (file !in logoFiles) return text(404, "No such logo")
        // One colour per file, taken from its name.
        val colour = java.awt.Color.HSBtoRGB((file.hashCode() and 0xffff) / 65536f, 0.55f, 0.8f)
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { colour }, 0, 64)
        val type = file.substringAfterLast('.')
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, type, it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/$type").setBody(Buffer().write(bytes))
    }

    private fun json(status: Int, value: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setHeader("Cache-Control", "no-store").setBody(value.toString())

    private fun text(status: Int, value: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(value + "\n")

    companion object {
        const val MAX_PINS = 20
        const val NEWS_PAGE = 4
    }
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

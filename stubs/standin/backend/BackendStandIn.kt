// Stand-in for the app's servers (fleet, IP lookup, speed test, releases, Pro and licence): one
// small HTTP server on 127.0.0.1 that answers by the end of the request path, from its own data
// file (standin/backend.json). Point the app at it with the pasha.backend.url system property.
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendStandIn private constructor(private val server: HttpServer, data: JsonObject) : Closeable {
    private val servers = data.getValue("servers").jsonArray.map { it.jsonObject }
    private val lookup = data.getValue("lookup").jsonArray.map { it.jsonObject }.associateBy { it.str("ip") }
    private val release = data.getValue("release").toString()

    private val hits = ConcurrentHashMap<String, Int>()

    /** How many requests reached a path ending in [lastSegment]. */
    fun hits(lastSegment: String): Int = hits[lastSegment] ?: 0

    /** The address to hand the app, e.g. http://127.0.0.1:40123. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() {
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = exchange.requestURI.path
        hits.merge(path.substringAfterLast('/'), 1, Int::plus)
        val query = exchange.requestURI.rawQuery.orEmpty()
        val params = query.split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val (code, body) = when {
            path.endsWith("/allservers") -> 200 to buildJsonObject {
                put("data", JsonArray(servers.map { s -> buildJsonObject { put("slug", s.str("slug")); put("name", s.str("name")); put("country", s.str("country")) } }))
            }.toString()
            path.contains("/detail/") -> profile(path.substringAfterLast("/detail/"), params["protocol"])
            path.endsWith("/ping") -> 200 to "pong"
            path.endsWith("/speed/down") || path.endsWith("/__down") -> return@use sendBytes(exchange, params["bytes"]?.toLongOrNull() ?: 0L)
            path.endsWith("/speed/up") || path.endsWith("/probe/upload") -> 200 to "".also { exchange.requestBody.readAllBytes() }
            path.endsWith("/releases/latest") -> 200 to release
            // The licence server's stand-in: nobody is Pro and every code is refused.
            path.endsWith("/pro-status") || path.contains("/check/") -> 200 to """{"active":false,"is_pro":false}"""
            path.endsWith("/redeem") -> 400 to """{"ok":false,"success":false,"error":"invalid_code"}""".also { exchange.requestBody.readAllBytes() }
            else -> locate(exchange, path, params)
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun profile(slug: String, protocol: String?): Pair<Int, String> {
        val s = if (slug == "random") servers.random() else servers.firstOrNull { it.str("slug") == slug }
            ?: return 404 to """{"success":false,"message":"Unknown server"}"""
        val proto = protocol?.takeIf { it == "udp" || it == "tcp" } ?: s.str("proto")
        val config = listOf(
            "client", "dev tun", "proto $proto", "remote ${s.str("host")} ${s.str("port")}", "nobind", "persist-key", "auth-user-pass",
            "<ca>", "-----BEGIN CERTIFICATE-----", "${s.str("slug")} stand-in certificate authority", "-----END CERTIFICATE-----", "</ca>",
        ).joinToString("\n")
        return 200 to buildJsonObject {
            put("success", true)
            put("data", buildJsonObject { put("name", s.str("name")); put("country", s.str("country")); put("config", config) })
        }.toString()
    }

    /** IP lookup in each provider's form: the asked address, or else the caller's own. */
    private fun locate(exchange: HttpExchange, path: String, params: Map<String, String>): Pair<Int, String> {
        val segments = path.split('/').filter { it.isNotEmpty() && it != "json" && it != "api" }
        val asked = segments.firstOrNull { it.first().isDigit() || ':' in it }
        val ip = asked ?: callerAddress(exchange)
        val geo = lookup[ip]
        val form = when {
            path.startsWith("/api/json") -> "freeipapi"
            // In this stub, an ip-api style /json path without a fields parameter gets the ipwho
            // form, and the value of fields is ignored. The real ip-api always answers in its own
            // form and returns only the fields listed.
            path.startsWith("/json") && "fields" in params -> "ip-api"
            path.endsWith("/json/") -> "ipapi"
            else -> "ipwho"
        }
        if (geo == null) return when (form) {
            "ip-api" -> 200 to """{"status":"fail","message":"reserved range","query":"$ip"}"""
            "ipapi" -> 200 to """{"error":true,"reason":"Unknown address","ip":"$ip"}"""
            "freeipapi" -> 404 to """{"message":"Unknown address"}"""
            else -> 200 to """{"success":false,"message":"Unknown address","ip":"$ip"}"""
        }
        val o = mutableMapOf<String, Any>()
        // Each form here carries only the address, city, region, country and country code. The
        // public lookup services also send fields such as latitude, longitude and time zone.
        when (form) {
            "ip-api" -> o += mapOf("status" to "success", "query" to ip, "city" to geo.str("city"), "regionName" to geo.str("region"), "country" to geo.str("country"), "countryCode" to geo.str("countryCode"))
            "freeipapi" -> o += mapOf("ipAddress" to ip, "cityName" to geo.str("city"), "regionName" to geo.str("region"), "countryName" to geo.str("country"), "countryCode" to geo.str("countryCode"))
            "ipapi" -> o += mapOf("ip" to ip, "city" to geo.str("city"), "region" to geo.str("region"), "country_name" to geo.str("country"), "country_code" to geo.str("countryCode"))
            else -> o += mapOf("success" to true, "ip" to ip, "city" to geo.str("city"), "region" to geo.str("region"), "country" to geo.str("country"), "country_code" to geo.str("countryCode"))
        }
        return 200 to JsonObject(o.mapValues { (_, v) -> if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v.toString()) }).toString()
    }

    /** While the engine stand-in has a tunnel up, requests leave the device at its remote host. */
    private fun callerAddress(exchange: HttpExchange): String {
        val tunnel = ProfileManager.temporaryProfile
        return if (tunnel != null && VpnStatus.isVPNActive()) tunnel.mServerName else exchange.remoteAddress.address.hostAddress
    }

    private fun sendBytes(exchange: HttpExchange, count: Long) {
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, if (count > 0) count else -1)
        val chunk = ByteArray(64 * 1024) { (it * 31).toByte() }
        var left = count
        runCatching {
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                exchange.responseBody.write(chunk, 0, n)
                left -= n
            }
        }
    }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    companion object {
        /** Starts the stand-in on a free port of 127.0.0.1. */
        fun start(): BackendStandIn {
            val data = BackendStandIn::class.java.getResourceAsStream("/standin/backend.json")!!.bufferedReader().use { Json.parseToJsonElement(it.readText()).jsonObject }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            return BackendStandIn(server, data).also { standIn -> server.createContext("/") { standIn.handle(it) }; server.start() }
        }
    }
}

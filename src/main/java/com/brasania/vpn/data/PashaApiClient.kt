/*
 * Talks to the app's HTTP backends through one shared OkHttp client. It finds a server's slug and
 * downloads its OpenVPN profile from a list of fleet base addresses, then rewrites that profile
 * into an OvpnTunnelConfig. It also pings a host and checks GitHub Releases for a newer build.
 * Every public suspend function moves its blocking work to Dispatchers.IO, and most failures come
 * back as null rather than as exceptions. Config fetches read freshSlugCache and may refresh it
 * from a full server listing, whose slugs later requests then reuse.
 */
package com.brasania.vpn.data

import com.brasania.vpn.config.AppConfig
import com.brasania.vpn.model.GeoInfo
import com.brasania.vpn.model.OvpnTunnelConfig
import com.brasania.vpn.model.ProState
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.model.RedeemOutcome
import com.brasania.vpn.model.ReleaseInfo
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends every request to [base] instead, keeping its path and query: the setting named by
 * [BACKEND_OVERRIDE_PROPERTY] points the app at a backend of one's own.
 */
private fun redirectTo(base: HttpUrl) = Interceptor { chain ->
    val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    chain.proceed(chain.request().newBuilder().url(url).build())
}

/** Java system property: the base address (e.g. http://127.0.0.1:8080) that replaces every backend host. */
const val BACKEND_OVERRIDE_PROPERTY = "pasha.backend.url"

class PashaApiClient {
    /**
     * Built once per instance, so the override property is read only at construction and later
     * changes to it do not affect this client. A value that does not parse as a URL adds no
     * interceptor, and requests keep their own hosts.
     */
    internal val client = OkHttpClient.Builder()
        .apply { System.getProperty(BACKEND_OVERRIDE_PROPERTY)?.toHttpUrlOrNull()?.let { addInterceptor(redirectTo(it)) } }
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()
    internal val binaryMedia = "application/octet-stream".toMediaType()
    @Volatile private var freshSlugCache: Map<String, String> = emptyMap()

    suspend fun fetchProStatus(deviceId: String): ProState? = withContext(Dispatchers.IO) { fetchProStatus(this@PashaApiClient, deviceId) }

    suspend fun redeemCode(code: String, deviceId: String): RedeemOutcome = withContext(Dispatchers.IO) { redeemCodeBody(code, deviceId) }

    suspend fun fetchServerOvpnConfig(
        slug: String,
        rawName: String,
        country: String,
        protocol: Protocol,
        killSwitch: Boolean,
        dnsBlock: Boolean,
    ): OvpnTunnelConfig? = withContext(Dispatchers.IO) {
        // Lookup order is the country-qualified key, then the bare name, then the caller's slug.
        // For example, a cached entry for "Germany|de-1" wins over whatever slug was passed in.
        val initialSlug = freshSlugCache["$country|$rawName"] ?: freshSlugCache[rawName] ?: slug
        if (initialSlug.isNotBlank()) {
            requestDetailEndpoint("detail/${initialSlug}?protocol=${protocol.apiParam}", country, rawName, killSwitch, dnsBlock)?.let { return@withContext it }
        }
        // Reached when no slug was available or the detail request failed on every base. The
        // listing refreshes the cache and yields a slug for this server, and the detail request is
        // then tried once more.
        val refreshedSlug = refreshAllServersAndFindSlug(rawName, country)
        if (!refreshedSlug.isNullOrBlank()) {
            requestDetailEndpoint("detail/${refreshedSlug}?protocol=${protocol.apiParam}", country, rawName, killSwitch, dnsBlock)?.let { return@withContext it }
        }
        null
    }

    suspend fun fetchRandomOvpnConfig(killSwitch: Boolean, dnsBlock: Boolean): OvpnTunnelConfig? = withContext(Dispatchers.IO) {
        // The fallback labels appear in the result only when the response carries no name or
        // country of its own.
        requestDetailEndpoint("detail/random", "Random Location", "Random Server", killSwitch, dnsBlock)
    }

    private fun requestDetailEndpoint(
        path: String,
        fallbackCountry: String,
        fallbackName: String,
        killSwitch: Boolean,
        dnsBlock: Boolean,
    ): OvpnTunnelConfig? {
        // Bases are tried in order, and the first one that yields a usable config wins. A non-2xx
        // status, an exception, a rejection or an empty config all fall through to the next base,
        // so null means every base failed.
        for (base in AppConfig.fleetBaseUrls()) {
            val request = Request.Builder()
                .url(base + path)
                .header("User-Agent", AppConfig.FLEET_USER_AGENT)
                .header("Accept", "application/json, text/plain, */*")
                .get()
                .build()
            val parsed = runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val body = response.body?.string()?.trim() ?: return@runCatching null
                    // A body containing this phrase is treated as a refusal, whatever its format.
                    if (body.contains("VPN is not valid", ignoreCase = true)) return@runCatching null
                    var configText = ""
                    var serverName = fallbackName
                    var countryName = fallbackCountry
                    // Two body shapes are accepted. One is JSON, where the fields may sit under
                    // data or at top level and config falls back to ovpn. The other is plain
                    // profile text that has both a remote line and an inline <ca> block.
                    if (body.startsWith("{")) {
                        val json = JSONObject(body)
                        // An explicit success:false rejects the response; a missing success field
                        // does not.
                        if (json.has("success") && !json.optBoolean("success", false)) return@runCatching null
                        val data = json.optJSONObject("data") ?: json
                        configText = data.optString("config").ifBlank { data.optString("ovpn") }.trim()
                        serverName = data.optString("name").trim().ifBlank { fallbackName }
                        val countryValue = data.optString("country").trim()
                        // A country that reduces to empty after normalisation keeps
                        // fallbackCountry.
                        if (countryValue.isNotBlank()) countryName = normalizeFleetCountry(countryValue, fallbackCountry)
                    } else if (body.contains("remote ") && body.contains("<ca>")) {
                        configText = body
                    }
                    if (configText.isBlank()) null
                    else buildAugmentedOvpnConfig(configText, serverName, countryName, killSwitch, dnsBlock)
                }
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Downloads the full server list from each base in turn until one gives a slug. Within a list,
     * the first entry whose name equals rawName (ignoring case) is preferred. Otherwise the first
     * entry in the same country is used, so the result may be a different server in that country.
     */
    private fun refreshAllServersAndFindSlug(rawName: String, country: String): String? {
        for (base in AppConfig.fleetBaseUrls()) {
            val request = Request.Builder()
                .url(base + "allservers")
                .header("User-Agent", AppConfig.FLEET_USER_AGENT)
                .header("Accept", "application/json")
                .get()
                .build()
            val slug = runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val body = response.body?.string() ?: return@runCatching null
                    val data = JSONObject(body).optJSONArray("data") ?: return@runCatching null
                    val refreshedCache = linkedMapOf<String, String>()
                    var exactNameSlug: String? = null
                    var countrySlug: String? = null
                    for (index in 0 until data.length()) {
                        val item = data.optJSONObject(index) ?: continue
                        val name = item.optString("name").trim()
                        val rawItemCountry = item.optString("country").trim()
                        // Using the raw value as its own fallback means an entry whose country
                        // reduces to empty is keyed under its raw text.
                        val itemCountry = normalizeFleetCountry(rawItemCountry, rawItemCountry)
                        val itemSlug = item.optString("slug").trim()
                        if (itemSlug.isBlank()) continue
                        refreshedCache["$itemCountry|$name"] = itemSlug
                        // Later entries with the same name or country|name overwrite earlier ones
                        // in the cache, while the two match variables keep the first hit.
                        refreshedCache[name] = itemSlug
                        if (exactNameSlug == null && name.equals(rawName, ignoreCase = true)) exactNameSlug = itemSlug
                        if (countrySlug == null && itemCountry.equals(country, ignoreCase = true)) countrySlug = itemSlug
                    }
                    // A list with no usable slugs leaves the previous cache in place. The cache is
                    // still replaced when the list has entries but none match this server.
                    if (refreshedCache.isNotEmpty()) freshSlugCache = refreshedCache
                    exactNameSlug ?: countrySlug
                }
            }.getOrNull()
            if (!slug.isNullOrBlank()) return slug
        }
        return null
    }

    /**
     * Keeps only the text before the first comma or " - ", then maps a few codes to full names.
     * For example, "US, California" gives "United States" and "UK - London" gives "United
     * Kingdom". Any other value is returned as cleaned, and an empty result returns
     * fallbackCountry.
     */
    private fun normalizeFleetCountry(rawCountry: String, fallbackCountry: String): String {
        val cleaned = rawCountry.substringBefore(",").substringBefore(" - ").trim()
        return when (cleaned.uppercase()) {
            "", "US", "USA" -> if (cleaned.equals("US", true) || cleaned.equals("USA", true)) "United States" else fallbackCountry
            "GB", "UK" -> "United Kingdom"
            "SG" -> "Singapore"
            "LU" -> "Luxembourg"
            else -> cleaned
        }
    }

    /**
     * Returns null when the profile has no remote line with a host. Every other line is kept
     * verbatim except auth-user-pass lines, which are dropped.
     */
    fun buildAugmentedOvpnConfig(rawConfig: String, serverName: String, country: String, killSwitch: Boolean, dnsBlock: Boolean): OvpnTunnelConfig? {
        var remoteHost = ""
        var remotePort = 1194
        var protocol = "udp"
        val lines = mutableListOf<String>()
        rawConfig.lines().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.startsWith("auth-user-pass", ignoreCase = true)) return@forEach
            if (trimmed.startsWith("proto ", ignoreCase = true)) {
                val parts = trimmed.split(Regex("\\s+"))
                // Any proto value starting with tcp counts as tcp, and everything else as udp.
                // Lines are read in order, so a proto line after the first remote line overrides
                // the protocol taken from that remote line.
                if (parts.size >= 2) protocol = if (parts[1].lowercase().startsWith("tcp")) "tcp" else "udp"
            } else if (trimmed.startsWith("remote ", ignoreCase = true)) {
                val parts = trimmed.split(Regex("\\s+"))
                if (parts.size >= 2) {
                    // Only the first remote line sets host, port and protocol; later remote lines
                    // stay in the text untouched. For example, "remote vpn1 443 tcp" gives port
                    // 443 and tcp, while "remote vpn1" keeps port 1194 and the current protocol.
                    if (remoteHost.isEmpty()) {
                        remoteHost = parts[1]
                        remotePort = parts.getOrNull(2)?.toIntOrNull() ?: 1194
                        parts.getOrNull(3)?.let { proto ->
                            protocol = if (proto.lowercase().startsWith("tcp")) "tcp" else "udp"
                        }
                    }
                }
            }
            lines += line
        }
        if (remoteHost.isBlank()) return null
        // Options are appended only if absent, so a profile that already has a redirect-gateway or
        // block-outside-dns line is not given a second one.
        if (killSwitch && lines.none { it.trim().startsWith("redirect-gateway") }) {
            lines += "redirect-gateway def1"
        }
        if (dnsBlock && lines.none { it.trim() == "block-outside-dns" }) {
            lines += "block-outside-dns"
        }
        return OvpnTunnelConfig(
            ovpnConfig = lines.joinToString("\n"),
            remoteHost = remoteHost,
            remotePort = remotePort,
            protocol = protocol,
            serverName = serverName,
            country = country,
        )
    }

    suspend fun lookupLocation(targetIp: String? = null): GeoInfo? = withContext(Dispatchers.IO) { lookupLocation(this@PashaApiClient, targetIp) }

    /** Lightweight reachability ping. */
    suspend fun pingOnce(): Int? = withContext(Dispatchers.IO) {
        runCatching {
            // The timer starts before the call, so the figure includes connection setup as well as
            // the round trip.
            val started = System.nanoTime()
            // The timestamp parameter and the no-store header keep caches from answering in place
            // of the host.
            val request = Request.Builder()
                .url("https://ping.example/api/public/ping?t=${System.currentTimeMillis()}")
                .header("Cache-Control", "no-store")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    null
                } else {
                    // The body is closed without being read, since only the status matters.
                    // Coercing to at least 1 keeps a sub-millisecond reply from reading as 0 ms.
                    response.body?.close()
                    ((System.nanoTime() - started) / 1_000_000.0)
                        .roundToInt()
                        .coerceAtLeast(1)
                }
            }
        }.getOrNull()
    }

    /** Returns (median pingMs, jitterMs) over several samples; a failed sample throws. */
    suspend fun measurePing(samples: Int = 6): Pair<Int, Int> = withContext(Dispatchers.IO) { measurePingStats(samples, this@PashaApiClient) }

    /** Download throughput measured over several parallel streams. */
    suspend fun measureDownload(
        onProgress: (Double) -> Unit,
        durationMs: Long = 7_000,
        streams: Int = 3,
    ): Double = withContext(Dispatchers.IO) { measureDownloadMbps(durationMs, streams, onProgress, this@PashaApiClient) }

    /** Upload throughput measured by posting fixed-size chunks from several
     * parallel workers. */
    suspend fun measureUpload(
        onProgress: (Double) -> Unit,
        durationMs: Long = 6_000,
        streams: Int = 2,
    ): Double = withContext(Dispatchers.IO) { measureUploadBody(durationMs, streams, onProgress) }

    /** Self-update check via GitHub Releases. Returns null if up-to-date or offline. */
    suspend fun checkLatestRelease(): ReleaseInfo? = withContext(Dispatchers.IO) {
        // A network or JSON error yields null, the same as being up to date.
        runCatching {
            val req = Request.Builder()
                .url("https://api.github.com/repos/example-owner/example-app/releases/latest")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "PASHA-VPN-Android/${AppConfig.APP_VERSION}")
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                val json = JSONObject(response.body?.string().orEmpty())
                val latestTag = json.optString("tag_name").trim()
                // The installed version is AppConfig.APP_VERSION, the same string sent in User-Agent.
                if (latestTag.isEmpty() || compareVersions(latestTag, AppConfig.APP_VERSION) <= 0) return@runCatching null

                val assets = json.optJSONArray("assets")
                var apkUrl: String? = null
                if (assets != null) {
                    for (i in 0 until assets.length()) {
                        val asset = assets.optJSONObject(i) ?: continue
                        val name = asset.optString("name")
                        // The first asset ending in .apk that has a download URL is taken. Without
                        // one, the release page URL is offered instead, and with neither, no
                        // update is reported.
                        if (name.endsWith(".apk", ignoreCase = true)) {
                            val downloadUrl = asset.optString("browser_download_url")
                            if (downloadUrl.isNotBlank()) {
                                apkUrl = downloadUrl
                                break
                            }
                        }
                    }
                }
                if (apkUrl.isNullOrBlank()) {
                    apkUrl = json.optString("html_url").takeIf { it.isNotBlank() }
                }
                if (apkUrl.isNullOrBlank()) return@runCatching null

                ReleaseInfo(
                    version = latestTag,
                    downloadUrl = apkUrl,
                    notes = json.optString("body").takeIf { it.isNotBlank() },
                )
            }
        }.getOrNull()
    }

    /** The speed test's backend address for [path]. */
    internal fun api(path: String): String = AppConfig.PRO_API_BASE + path

    /** Version comparator. Strips optional leading v, treats missing or non-numeric parts as 0. */
    private fun compareVersions(v1: String, v2: String): Int {
        val clean1 = v1.removePrefix("v").removePrefix("V")
        val clean2 = v2.removePrefix("v").removePrefix("V")
        // For example, comparing "v1.10.0" with "1.9" gives [1,10,0] against [1,9]; they first
        // differ at the second part, and 10 > 9, so the result is 1. A part such as "2-beta"
        // becomes 0, so "1.2-beta" compares equal to "1.0".
        val parts1 = clean1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = clean2.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen = maxOf(parts1.size, parts2.size)
        for (i in 0 until maxLen) {
            val p1 = parts1.getOrElse(i) { 0 }
            val p2 = parts2.getOrElse(i) { 0 }
            if (p1 > p2) return 1
            if (p1 < p2) return -1
        }
        return 0
    }
}

package com.brasania.vpn.data

import com.brasania.vpn.config.AppConfig
import com.brasania.vpn.model.GeoInfo
import com.brasania.vpn.model.OvpnTunnelConfig
import com.brasania.vpn.model.ProState
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.model.RedeemOutcome
import com.brasania.vpn.model.ReleaseInfo
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PashaApiClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val binaryMedia = "application/octet-stream".toMediaType()
    @Volatile private var freshSlugCache: Map<String, String> = emptyMap()

    suspend fun fetchProStatus(deviceId: String): ProState = withContext(Dispatchers.IO) {
        // One runCatching wraps the whole loop, so an exception on any base returns the default
        // ProState without trying the remaining bases.
        runCatching {
            for (base in AppConfig.fleetBaseUrls()) {
                val request = Request.Builder()
                    .url(base.trimEnd('/') + "/check/$deviceId")
                    .header("User-Agent", "PASHA-VPN-Android/1.0.0")
                    .get()
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string().orEmpty()
                        // An unparsable body becomes an empty object, which reads as not pro. Any
                        // successful response ends the search, even when it is not pro.
                        val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
                        val data = json.optJSONObject("data") ?: json
                        val isPro = data.optBoolean("is_pro") ||
                            data.optBoolean("pro") ||
                            data.optBoolean("is_active") ||
                            json.optBoolean("is_pro")
                        // When the account is pro but no method is reported, "SAVED" is used.
                        val method = data.optString("bind_method").ifBlank { data.optString("method") }.ifBlank { if (isPro) "SAVED" else "" }
                        return@withContext ProState(isPro = isPro, bindMethod = method)
                    }
                }
            }
            ProState()
        }.getOrNull() ?: ProState()
    }

    suspend fun redeemCode(code: String, deviceId: String): RedeemOutcome = withContext(Dispatchers.IO) {
        runCatching {
            // The code is sent uppercased, so codes are matched without regard to case.
            val payload = JSONObject()
                .put("code", code.uppercase())
                .put("device_id", deviceId)
                .put("platform", "android")
                .put("app_version", "1.0.0")
                .toString()
            for (base in AppConfig.fleetBaseUrls()) {
                val request = Request.Builder()
                    .url(base.trimEnd('/') + "/redeem")
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "PASHA-VPN-Android/1.0.0")
                    .post(payload.toRequestBody(jsonMedia))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A body that is not valid JSON throws here and turns into the failure
                        // outcome below.
                        val json = JSONObject(response.body?.string().orEmpty())
                        return@withContext RedeemOutcome(
                            success = json.optBoolean("success", false) || json.optBoolean("authorized", false),
                            message = json.optString("message"),
                            error = json.optString("error"),
                        )
                    }
                }
            }
            RedeemOutcome(false, "", "")
        }.getOrElse { RedeemOutcome(false, "", "") }
    }

    suspend fun fetchServerOvpnConfig(
        slug: String,
        rawName: String,
        country: String,
        protocol: Protocol,
        killSwitch: Boolean,
        dnsBlock: Boolean,
    ): OvpnTunnelConfig? = withContext(Dispatchers.IO) {
        // The lookup order is the "country|name" key first, then the name alone, and last the slug
        // the caller passed. Keys match the ones written when the server list is refreshed.
        val initialSlug = freshSlugCache["$country|$rawName"] ?: freshSlugCache[rawName] ?: slug
        if (initialSlug.isNotBlank()) {
            requestDetailEndpoint("detail/${initialSlug}?protocol=${protocol.apiParam}", country, rawName, killSwitch, dnsBlock)?.let { return@withContext it }
        }
        val refreshedSlug = refreshAllServersAndFindSlug(rawName, country)
        if (!refreshedSlug.isNullOrBlank()) {
            requestDetailEndpoint("detail/${refreshedSlug}?protocol=${protocol.apiParam}", country, rawName, killSwitch, dnsBlock)?.let { return@withContext it }
        }
        null
    }

    suspend fun fetchRandomOvpnConfig(killSwitch: Boolean, dnsBlock: Boolean): OvpnTunnelConfig? = withContext(Dispatchers.IO) {
        requestDetailEndpoint("detail/random", "Random Location", "Random Server", killSwitch, dnsBlock)
    }

    private fun requestDetailEndpoint(
        path: String,
        fallbackCountry: String,
        fallbackName: String,
        killSwitch: Boolean,
        dnsBlock: Boolean,
    ): OvpnTunnelConfig? {
        for (base in AppConfig.fleetBaseUrls()) {
            val request = Request.Builder()
                .url(base + path)
                .header("User-Agent", "Mozilla/5.0")
                .header("Accept", "application/json, text/plain, */*")
                .get()
                .build()
            val parsed = runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val body = response.body?.string()?.trim() ?: return@runCatching null
                    // This body is treated as a failure, so the next base is tried.
                    if (body.contains("VPN is not valid", ignoreCase = true)) return@runCatching null
                    var configText = ""
                    var serverName = fallbackName
                    var countryName = fallbackCountry
                    if (body.startsWith("{")) {
                        val json = JSONObject(body)
                        // An explicit "success": false rejects the response even if it carries a
                        // config. A missing "success" key is accepted.
                        if (json.has("success") && !json.optBoolean("success", false)) return@runCatching null
                        val data = json.optJSONObject("data") ?: json
                        configText = data.optString("config").ifBlank { data.optString("ovpn") }.trim()
                        serverName = data.optString("name").trim().ifBlank { fallbackName }
                        val countryValue = data.optString("country").trim()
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

    private fun refreshAllServersAndFindSlug(rawName: String, country: String): String? {
        for (base in AppConfig.fleetBaseUrls()) {
            val request = Request.Builder()
                .url(base + "allservers")
                .header("User-Agent", "Mozilla/5.0")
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
                        // Passing the raw value as its own fallback keeps an empty country empty,
                        // so the key is "|name".
                        val itemCountry = normalizeFleetCountry(rawItemCountry, rawItemCountry)
                        val itemSlug = item.optString("slug").trim()
                        if (itemSlug.isBlank()) continue
                        refreshedCache["$itemCountry|$name"] = itemSlug
                        refreshedCache[name] = itemSlug
                        if (exactNameSlug == null && name.equals(rawName, ignoreCase = true)) exactNameSlug = itemSlug
                        if (countrySlug == null && itemCountry.equals(country, ignoreCase = true)) countrySlug = itemSlug
                    }
                    // The cache is replaced only when the listing produced at least one slug, so
                    // an empty or failed listing keeps the previous map. A successful listing
                    // replaces it even when neither name nor country matched.
                    if (refreshedCache.isNotEmpty()) freshSlugCache = refreshedCache
                    // An exact name match, ignoring case, wins over the first server whose
                    // normalized country matches.
                    exactNameSlug ?: countrySlug
                }
            }.getOrNull()
            if (!slug.isNullOrBlank()) return slug
        }
        return null
    }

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

    fun buildAugmentedOvpnConfig(rawConfig: String, serverName: String, country: String, killSwitch: Boolean, dnsBlock: Boolean): OvpnTunnelConfig? {
        var remoteHost = ""
        var remotePort = 1194
        var protocol = "udp"
        val lines = mutableListOf<String>()
        rawConfig.lines().forEach { line ->
            val trimmed = line.trim()
            // auth-user-pass lines are dropped from the output because they return before being
            // added to lines.
            if (trimmed.startsWith("auth-user-pass", ignoreCase = true)) return@forEach
            if (trimmed.startsWith("proto ", ignoreCase = true)) {
                val parts = trimmed.split(Regex("\\s+"))
                // Any value starting with "tcp", such as "tcp-client", maps to tcp, and everything
                // else maps to udp. Whichever of this line and the first remote's fourth field
                // comes later sets the protocol.
                if (parts.size >= 2) protocol = if (parts[1].lowercase().startsWith("tcp")) "tcp" else "udp"
            } else if (trimmed.startsWith("remote ", ignoreCase = true)) {
                val parts = trimmed.split(Regex("\\s+"))
                if (parts.size >= 2) {
                    // Only the first remote sets host, port and protocol. Later remote lines stay
                    // in the config text. Default port 1194 and udp apply when fields are absent
                    // or unparsable.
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
        // A config with no usable remote yields null, and the caller moves on to the next base or
        // slug.
        if (remoteHost.isBlank()) return null
        // The directive is appended only when none is present, so repeated calls do not stack
        // duplicates.
        if (killSwitch && lines.none { it.trim().startsWith("redirect-gateway") }) {
            lines += "redirect-gateway def1"
        }
        if (dnsBlock && lines.none { it.trim() == "block-outside-dns" }) {
            lines += "block-outside-dns"
        }
        return OvpnTunnelConfig(
            configText = lines.joinToString("\n"),
            remoteHost = remoteHost,
            remotePort = remotePort,
            protocol = protocol,
            name = serverName,
            country = country,
        )
    }

    suspend fun lookupLocation(targetIp: String? = null): GeoInfo = withContext(Dispatchers.IO) {
        runCatching {
            for (raw in AppConfig.iplocateUrls()) {
                val base = raw.trimEnd('/')
                val url = when {
                    // With no target IP the provider is asked about the caller's own address.
                    targetIp.isNullOrBlank() -> "$base/"
                    base.contains("ip.guide") -> "$base/$targetIp"
                    base.contains("freeipapi") -> "$base/json/$targetIp"
                    else -> "$base/$targetIp"
                }
                val request = Request.Builder().url(url).header("Accept", "application/json").get().build()
                // The per-provider runCatching lets a failing provider fall through to the next
                // URL.
                runCatching {
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val json = JSONObject(response.body?.string().orEmpty())
                            return@withContext GeoInfo(
                                country = json.optString("country_name").ifBlank { json.optString("country") },
                                countryCode = json.optString("country_code").uppercase(),
                                city = json.optString("city"),
                                ip = json.optString("ip"),
                                raw = json,
                            )
                        }
                    }
                }
            }
            GeoInfo()
        }.getOrElse { GeoInfo() }
    }

    /** Lightweight reachability ping. */
    suspend fun pingOnce(): Int? = withContext(Dispatchers.IO) {
        runCatching {
            val started = System.nanoTime()
            val request = Request.Builder()
                .url("https://ping.example/api/public/ping?t=${System.currentTimeMillis()}")
                .header("Cache-Control", "no-store")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    null
                } else {
                    // Timing stops once headers arrive, and the body is not read. coerceAtLeast(1)
                    // keeps a success from ever reporting 0 ms.
                    response.body?.close()
                    ((System.nanoTime() - started) / 1_000_000.0)
                        .roundToInt()
                        .coerceAtLeast(1)
                }
            }
        }.getOrNull()
    }

    /** Returns (pingMs, jitterMs) by averaging several samples. */
    suspend fun measurePing(samples: Int = 6): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val times = mutableListOf<Double>()
        repeat(samples) {
            // Each sample's time includes failed attempts on earlier URLs in the same round.
            // Rounds where every URL fails are dropped.
            val t = System.nanoTime()
            val ok = runCatching {
                for (url in AppConfig.pingUrls()) {
                    // A fresh t parameter on every request, together with no-store, keeps cached
                    // responses out of the timing.
                    val target = if (url.contains("?")) "$url&t=${System.nanoTime()}" else "$url?t=${System.nanoTime()}"
                    val req = Request.Builder().url(target).header("Cache-Control", "no-store").get().build()
                    client.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            resp.body?.close()
                            return@runCatching true
                        }
                    }
                }
                false
            }.getOrDefault(false)
            if (ok) times.add((System.nanoTime() - t) / 1_000_000.0)
            delay(120)
        }
        // When every sample failed the result is (0, 0).
        if (times.isEmpty()) 0 to 0 else {
            val avg = times.average()
            // Jitter is the mean absolute difference of consecutive samples. For example, samples
            // of 40, 50 and 45 ms give avg 45 and jitter (10+5)/2 = 7.5, which rounds to 8.
            val jitter = if (times.size > 1) times.zipWithNext { a, b -> abs(a - b) }.average() else 0.0
            avg.roundToInt() to jitter.roundToInt()
        }
    }

    /** Download throughput measured over several parallel streams. */
    suspend fun measureDownload(
        onProgress: (Double) -> Unit,
        durationMs: Long = 7_000,
        streams: Int = 3,
    ): Double = withContext(Dispatchers.IO) {
        val base = AppConfig.SPEED_DL.trimEnd('/')
        val url = if (base.contains("cfspeedtest.cloudflare.com")) "$base/100MB" else "$base/__down?bytes=25000000"
        val totalBytes = AtomicLong(0)
        val samples = mutableListOf<Pair<Long, Double>>()
        val started = System.nanoTime()
        val end = started + durationMs * 1_000_000

        // supervisorScope keeps one failed worker from cancelling the others, and it waits for all
        // of them before returning.
        supervisorScope {
            val workers = List(streams) {
                async {
                    while (System.nanoTime() < end) {
                        runCatching {
                            val req = Request.Builder().url(url).header("Cache-Control", "no-store").get().build()
                            client.newCall(req).execute().use { resp ->
                                val body = resp.body ?: return@runCatching
                                val source = body.source()
                                val buf = okio.Buffer()
                                while (System.nanoTime() < end) {
                                    // Data is read in 64 KiB steps and the buffer is cleared each
                                    // time, so memory stays bounded. The byte count is checked
                                    // against the deadline between reads.
                                    val read = source.read(buf, 1L shl 16)
                                    if (read == -1L) break
                                    totalBytes.addAndGet(read)
                                    buf.clear()
                                }
                            }
                        }
                    }
                }
            }

            // Sampler: report the running average every ~150ms.
            while (System.nanoTime() < end) {
                delay(150)
                val now = System.nanoTime()
                val mins = (now - started) / 1_000_000_000.0
                if (mins == 0.0) continue
                // mins holds elapsed seconds. For example, 30,000,000 bytes after 6 s is 240 Mb /
                // 6 = 40 Mbps.
                val mbps = (totalBytes.get() * 8.0 / 1_000_000.0) / mins
                samples.add(totalBytes.get() to mins)
                onProgress(mbps)
            }
            workers.forEach { it.cancel() }
        }

        // The result is the last sampler reading, not a reading taken after workers stop. A
        // duration shorter than one 150 ms tick leaves no samples and gives 0.0.
        val finalMbps = if (samples.isEmpty()) 0.0 else {
            val last = samples.last()
            (last.first * 8.0 / 1_000_000.0) / last.second
        }
        finalMbps
    }

    /** Upload throughput measured by posting fixed-size chunks from several
     * parallel workers. */
    suspend fun measureUpload(
        onProgress: (Double) -> Unit,
        durationMs: Long = 6_000,
        streams: Int = 2,
    ): Double = withContext(Dispatchers.IO) {
        val url = AppConfig.SPEED_UL
        val totalBytes = AtomicLong(0)
        val started = System.nanoTime()
        val end = started + durationMs * 1_000_000
        val chunk = ByteArray(384 * 1024) { (it and 0xff).toByte() } // 384 KB per POST

        supervisorScope {
            val workers = List(streams) {
                async {
                    while (System.nanoTime() < end) {
                        runCatching {
                            val req = Request.Builder()
                                .url(url)
                                .header("Cache-Control", "no-store")
                                .post(chunk.toRequestBody(binaryMedia))
                                .build()
                            client.newCall(req).execute().use { resp ->
                                if (resp.isSuccessful) totalBytes.addAndGet(chunk.size.toLong())
                            }
                        }
                    }
                }
            }

            while (System.nanoTime() < end) {
                delay(150)
                val now = System.nanoTime()
                val mins = (now - started) / 1_000_000_000.0
                if (mins == 0.0) continue
                onProgress((totalBytes.get() * 8.0 / 1_000_000.0) / mins)
            }
            workers.forEach { it.cancel() }
        }

        // Unlike download, the rate is recomputed after all workers finish, so time spent on
        // in-flight posts counts in the denominator.
        val now = System.nanoTime()
        val mins = (now - started) / 1_000_000_000.0
        if (mins == 0.0) 0.0 else (totalBytes.get() * 8.0 / 1_000_000.0) / mins
    }

    /** Self-update check via GitHub Releases. Returns null if up-to-date or offline. */
    suspend fun checkLatestRelease(): ReleaseInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("https://api.github.com/repos/example-owner/example-app/releases/latest")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "PASHA-VPN-Android/1.0.0")
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                val json = JSONObject(response.body?.string().orEmpty())
                val latestTag = json.optString("tag_name").trim()
                // The installed version is compared as the literal "1.0.0", the same string sent
                // in User-Agent. Both must change together when the version changes.
                if (latestTag.isEmpty() || compareVersions(latestTag, "1.0.0") <= 0) return@runCatching null

                val assets = json.optJSONArray("assets")
                var apkUrl: String? = null
                if (assets != null) {
                    for (i in 0 until assets.length()) {
                        val asset = assets.optJSONObject(i) ?: continue
                        val name = asset.optString("name")
                        // The first .apk asset with a download URL is used. Otherwise the release
                        // page URL is used, and with neither the result is null.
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
                    apkUrl = apkUrl,
                    notes = json.optString("body").takeIf { it.isNotBlank() },
                )
            }
        }.getOrNull()
    }

    /** Version comparator. Strips optional leading v, treats missing or non-numeric parts as 0. */
    private fun compareVersions(v1: String, v2: String): Int {
        val clean1 = v1.removePrefix("v").removePrefix("V")
        val clean2 = v2.removePrefix("v").removePrefix("V")
        // Non-numeric parts count as 0. For example, "v1.2" equals "1.2.0", "1.10" is greater than
        // "1.9", and "1.0.0-beta" equals "1.0.0".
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

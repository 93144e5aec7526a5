/*
 * Resolves geolocation for a given IP, or for the caller's own public address when targetIp is
 * null or blank, by trying four lookup services in order and returning the first usable answer.
 * The providers use different field names and error signals, so parsing accepts each variant and
 * normalizes them into one GeoInfo. A provider is skipped on an HTTP failure, an error flag, an
 * unparsable body or a reply with no IP, and null means all four failed.
 */
package com.brasania.vpn.data

import com.brasania.vpn.model.GeoInfo
import java.util.Locale
import okhttp3.Request
import org.json.JSONObject

internal fun lookupLocation(client: PashaApiClient, targetIp: String?): GeoInfo? {
    // Trimming turns a whitespace-only argument into a self-lookup.
    val safeIp = targetIp?.trim()?.takeIf { it.isNotEmpty() }
    val urls = if (safeIp != null) {
        listOf(
            "https://ipwho.is/$safeIp?fields=success,ip,city,region,country,country_code",
            "https://ipapi.co/$safeIp/json/",
            "https://freeipapi.com/api/json/$safeIp",
            "http://ip-api.com/json/$safeIp?fields=status,country,countryCode,regionName,city,query",
        )
    } else {
        listOf(
            "https://ipwho.is/?fields=success,ip,city,region,country,country_code",
            "https://ipapi.co/json/",
            "https://freeipapi.com/api/json",
            "http://ip-api.com/json/?fields=status,country,countryCode,regionName,city,query",
        )
    }
    for (url in urls) {
        try {
            val req = Request.Builder().url(url).get()
                .header("User-Agent", "Mozilla/5.0")
                .build()
            client.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use
                val body = r.body?.string() ?: return@use
                val o = JSONObject(body)
                // Each check matches one provider's failure signal, and a key that is absent lets
                // the reply pass.
                if (o.optBoolean("error", false)) return@use
                if (o.has("success") && !o.optBoolean("success", true)) return@use
                if (o.has("status") && o.optString("status") != "success") return@use
                // The address falls back through ip, ipAddress and query, so a reply carrying only
                // query still yields an IP.
                val ip = o.optString("ip", "").ifBlank { o.optString("ipAddress", "") }
                    .ifBlank { o.optString("query", "") }
                if (ip.isBlank()) return@use
                // This returns from the whole function out of the use lambda, so later providers
                // are not tried.
                return GeoInfo(
                    ip = ip,
                    city = o.optString("city", "").ifBlank { o.optString("cityName", "") },
                    region = o.optString("region", "").ifBlank { o.optString("regionName", "") },
                    country = o.optString("country_name", "")
                        .ifBlank { o.optString("countryName", "") }
                        .ifBlank { o.optString("country", "") },
                    countryCode = o.optString("country_code", "")
                        .ifBlank { o.optString("countryCode", "") }
                        .lowercase(Locale.ROOT),
                )
            }
        } catch (_: Throwable) { /* try next provider */ }
    }
    return null
}

/*
 * Asks the service whether a device has pro access and maps the JSON reply into a ProState,
 * returning null for a non-success status, a missing body, malformed JSON or any thrown error.
 */
package com.brasania.vpn.data

import com.brasania.vpn.model.ProState
import java.net.URLEncoder
import java.time.Instant
import okhttp3.Request
import org.json.JSONObject

internal fun fetchProStatus(client: PashaApiClient, deviceId: String): ProState? = try {
    // Encoding keeps characters such as spaces or ampersands in the id from breaking the query
    // string.
    val encodedId = URLEncoder.encode(deviceId, "UTF-8")
    val url = "https://api.vpn-service.example/api/public/pro-status?device_id=$encodedId&platform=android"
    val req = Request.Builder()
        .url(url).get()
        .header("Cache-Control", "no-store")
        .build()
    client.client.newCall(req).execute().use { r ->
        if (!r.isSuccessful) return@use null
        val body = r.body?.string() ?: return@use null
        val obj = JSONObject(body)
        ProState(
            active = obj.optBoolean("active", false),
            plan = obj.optString("plan").takeIf { it.isNotBlank() && it != "null" },
            expiresAt = obj.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
            // Fall back to the local time when the server omits the check time
            checkedAt = obj.optString("checked_at").takeIf { it.isNotBlank() && it != "null" }
                ?: Instant.now().toString(),
        )
    }
} catch (_: Throwable) { null }

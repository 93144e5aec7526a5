/*
 * Repeatedly POSTs the same payload until the deadline passes or the coroutine is cancelled. Each
 * completed upload is added to the shared byte counter, and cumulative throughput is reported in
 * Mbps.
 */
package com.brasania.vpn.data

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CoroutineScope.uploadLoop(
    deadlineMs: Long,
    payload: ByteArray,
    client: PashaApiClient,
    totalBytes: AtomicLong,
    startNs: Long,
    onProgress: (Double) -> Unit,
) {
    // The deadline is checked only between requests, so a final upload may overrun it.
    while (isActive && System.currentTimeMillis() < deadlineMs) {
        val req = Request.Builder()
            .url("https://speedtest-host.example/api/public/speed/up")
            .header("Cache-Control", "no-store")
            .post(payload.toRequestBody(client.binaryMedia))
            .build()
        client.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("Upload HTTP ${resp.code}")
            resp.body?.close()
        }
        val now = totalBytes.addAndGet(payload.size.toLong())
        // Elapsed time is floored at 0.1 s, so 1,000,000 bytes after 0.05 s reports 8e6 bits / 1e6
        // / 0.1 = 80 Mbps.
        val secs = max(0.1, (System.nanoTime() - startNs) / 1e9)
        onProgress((now * 8.0) / 1e6 / secs)
    }
}

/*
 * Repeatedly downloads from a speed-test endpoint until the deadline passes or the coroutine is
 * cancelled, adding every byte read to an AtomicLong so concurrent callers can share one running
 * count. Errors after the deadline end the job quietly, while earlier ones reach the caller.
 */
package com.brasania.vpn.data

import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import okhttp3.Request

internal suspend fun downloadJob(
    deadlineMs: Long,
    idx: Int,
    client: PashaApiClient,
    totalBytes: AtomicLong,
) {
    // One 32 KiB buffer is reused for every read across all requests.
    val buffer = ByteArray(32_768)
    while (currentCoroutineContext().isActive && System.currentTimeMillis() < deadlineMs) {
        // The timestamp plus idx makes each URL unique, and no-store keeps caches from answering.
        val req = Request.Builder()
            .url("https://api.vpn-service.example/api/public/speed/down?bytes=26214400&s=${System.currentTimeMillis()}-$idx")
            .get()
            .header("Cache-Control", "no-store")
            .build()
        val call = client.client.newCall(req)
        try {
            call.execute().use { r ->
                if (!r.isSuccessful) throw IOException("Download HTTP ${r.code}")
                // A response with no body ends this request, and the outer loop starts a new one.
                val stream = r.body?.byteStream() ?: return@use
                // Checking the deadline here stops a long body mid-stream, and leaving use closes
                // the response.
                while (currentCoroutineContext().isActive && System.currentTimeMillis() < deadlineMs) {
                    val n = stream.read(buffer)
                    if (n <= 0) break
                    totalBytes.addAndGet(n.toLong())
                }
            }
        } catch (e: Exception) {
            // Failures once the deadline has passed are ignored
            if (System.currentTimeMillis() >= deadlineMs) return
            throw e
        }
    }
}

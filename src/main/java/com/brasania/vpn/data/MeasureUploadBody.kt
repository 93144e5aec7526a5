/*
 * Measures upload speed. Several IO coroutines keep posting one shared 2 MiB random body until a
 * deadline, adding the bytes of each answered request to a shared atomic counter. Only stream 0
 * reports live rates. The final Mbps is returned once all streams stop, or an IOException is
 * thrown if none finished.
 */
package com.brasania.vpn.data

import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun PashaApiClient.measureUploadBody(durationMs: Long, streams: Int, onProgress: (Double) -> Unit): Double {
        val payload = ByteArray(1 shl 21).apply { SecureRandom().nextBytes(this) }
        // The wall-clock deadline ends the loops, while the nanoTime start gives the elapsed
        // seconds.
        val total = AtomicLong(0); val start = System.nanoTime(); val end = System.currentTimeMillis() + durationMs
        coroutineScope {
            val chunk = payload.toRequestBody(null)
            repeat(streams) { i ->
            launch(Dispatchers.IO) {
                while (System.currentTimeMillis() < end) {
                    // Failed requests are skipped and retried, but ensureActive lets cancellation
                    // end the loop.
                    try {
                        // Each answered request counts the 2 MiB that was sent.
                        client.newCall(Request.Builder().url(api("/probe/upload?rand=${Random.nextLong(0, 1L shl 30)}")).post(chunk).build()).execute().use { total.addAndGet(chunk.contentLength()) }
                        val s = (System.nanoTime() - start) / 1_000_000_000.0
                        if (i == 0 && s > 0.2) onProgress(total.get() * 8.0 / 1_000_000.0 / s)
                    } catch (e: Exception) { currentCoroutineContext().ensureActive() }
                }
            }
        } }
        // For 5 answered requests (10,485,760 bytes) in 2 s, this gives 83.89 Mbit / 2 s ≈ 41.9
        // Mbps; the 0.2 s floor keeps a tiny elapsed time from inflating the rate.
        val secs = max(0.2, (System.nanoTime() - start) / 1_000_000_000.0)
        val mbps = total.get() * 8.0 / 1_000_000.0 / secs
        if (total.get() == 0L) throw IOException("No upload completed")
        return mbps
    }

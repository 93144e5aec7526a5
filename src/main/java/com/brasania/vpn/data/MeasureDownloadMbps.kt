package com.brasania.vpn.data

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.coroutineScope

/**
 * Parallel download measurement: runs the download streams until the deadline
 * and returns the overall throughput in Mbps.
 */
internal suspend fun measureDownloadMbps(
    durationMs: Long,
    streams: Int,
    onProgress: (Double) -> Unit,
    client: PashaApiClient,
): Double {
    val totalBytes = AtomicLong(0)
    val startNs = System.nanoTime()
    val deadlineMs = System.currentTimeMillis() + durationMs
    coroutineScope {
        measureDownloadStreams(streams, deadlineMs, startNs, onProgress, totalBytes, client)
    }
    // The 0.2 s floor keeps a very short run from dividing by almost zero: 1,000,000 bytes in 0.2
    // s gives 40 Mbps.
    val seconds = max(0.2, (System.nanoTime() - startNs) / 1e9)
    val mbps = (totalBytes.get() * 8.0) / 1e6 / seconds
    // Zero bytes is a failure, not a 0 Mbps result.
    if (totalBytes.get() == 0L) throw java.io.IOException("No download data received")
    return mbps
}

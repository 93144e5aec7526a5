/*
 * Every 200 ms until the deadline or cancellation, reports the average throughput since startNs in
 * megabits per second.
 */
package com.brasania.vpn.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun reportProgress(
    deadlineMs: Long,
    startNs: Long,
    onProgress: (Double) -> Unit,
    totalBytes: AtomicLong,
) {
    while (currentCoroutineContext().isActive && System.currentTimeMillis() < deadlineMs) {
        delay(200L)
        val nowNs = System.nanoTime()
        val sec = (nowNs - startNs) / 1_000_000_000.0
        // startNs must come from System.nanoTime, because elapsed time is measured against it.
        if (sec > 0.2) {
            // For example, 2,500,000 bytes after 2 s gives 2,500,000 × 8 / 1,000,000 / 2 = 10
            // Mbps.
            val mbps = (totalBytes.get() * 8.0 / 1_000_000.0) / sec
            onProgress(mbps)
        }
    }
}

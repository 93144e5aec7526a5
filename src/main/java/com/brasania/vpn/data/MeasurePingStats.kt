/*
 * Times sequential HTTP pings and returns the rounded median latency and mean jitter in
 * milliseconds. A non-success status aborts with IOException, and each URL gets a unique
 * timestamp-index query.
 */
package com.brasania.vpn.data

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import okhttp3.Request

/**
 * Sequential ping loop to the synthetic endpoint.
 * Returns (median latency, jitter) in milliseconds.
 */
internal suspend fun measurePingStats(
    samples: Int,
    client: PashaApiClient,
): Pair<Int, Int> {
    val readings = mutableListOf<Double>()
    for (i in 0 until samples) {
        val t0 = System.nanoTime()
        val req = Request.Builder()
            .url("https://speedtest-host.example/api/public/ping?s=${System.currentTimeMillis()}-$i")
            .header("Cache-Control", "no-store")
            .get()
            .build()
        client.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("Ping failed: ${resp.code}")
            resp.body?.close()
        }
        readings += (System.nanoTime() - t0) / 1e6
    }
    // Drop first sample as warm-up
    val warm = if (readings.size > 1) readings.drop(1) else readings
    val sorted = warm.sorted()
    // Picks the upper middle for even counts, e.g. [10,20,30,40] gives 30; empty input gives 0.
    val median = sorted.getOrElse(sorted.size / 2) { 0.0 }
    var jitterSum = 0.0
    for (i in 1 until warm.size) jitterSum += abs(warm[i] - warm[i - 1])
    // Jitter is the mean absolute change between consecutive samples; max(1, …) avoids dividing by
    // zero when one sample remains.
    val jitter = jitterSum / max(1, warm.size - 1)
    return median.roundToInt() to jitter.roundToInt()
}

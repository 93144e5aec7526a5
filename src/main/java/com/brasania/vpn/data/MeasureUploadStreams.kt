/*
 * Runs one uploadLoop per stream in the caller's scope, all sharing the byte counter, start time
 * and callback, and suspends until every loop returns.
 */
package com.brasania.vpn.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.measureUploadStreams(
    streams: Int,
    deadlineMs: Long,
    payload: ByteArray,
    client: PashaApiClient,
    totalBytes: AtomicLong,
    startNs: Long,
    onProgress: (Double) -> Unit,
): List<Unit> {
    val jobs = (0 until streams).map {
        async { uploadLoop(deadlineMs, payload, client, totalBytes, startNs, onProgress) }
    }
    return jobs.awaitAll()
}

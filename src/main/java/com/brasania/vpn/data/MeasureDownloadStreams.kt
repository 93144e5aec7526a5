/*
 * Starts a progress reporter plus one async download job per stream in the caller's scope, waits
 * for every download job to finish, then cancels the reporter.
 */
package com.brasania.vpn.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.measureDownloadStreams(
    streams: Int,
    deadlineMs: Long,
    startNs: Long,
    onProgress: (Double) -> Unit,
    totalBytes: AtomicLong,
    client: PashaApiClient,
) {
    // Progress reporter
    val reporter = launch {
        reportProgress(deadlineMs, startNs, onProgress, totalBytes)
    }

    val jobs = (0 until streams).map { i ->
        async { downloadJob(deadlineMs, i, client, totalBytes) }
    }
    jobs.awaitAll()
    // Cancelling here matters: the enclosing coroutineScope cannot return while the reporter is
    // still running.
    reporter.cancel()
}

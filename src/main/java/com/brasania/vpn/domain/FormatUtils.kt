/*
 * Turns raw numbers and ISO instants into display strings. Durations, byte sizes and speeds use
 * Locale.US so the decimal point stays fixed, while dates and counts follow the device locale and
 * time zone. The date helpers never throw: a parse failure returns the input, an empty string or
 * zero.
 */
package com.brasania.vpn.domain

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object FormatUtils {

    fun formatDuration(ms: Long): String {
        // Negative input clamps to 00:00:00, and hours are not wrapped at 24, e.g. 90,061,000 ms
        // gives 25:01:01.
        val totalSeconds = maxOf(0L, ms / 1000)
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return "%02d:%02d:%02d".format(Locale.US, h, m, s)
    }

    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var v = bytes / 1024.0
        var i = 0
        // Divides by 1024 until the value is below 1024 or the unit reaches TB, e.g. 1536 bytes
        // give 1.5 KB and 20,480 bytes give 20 KB. Values under 10 keep one decimal.
        while (v >= 1024 && i < units.lastIndex) {
            v /= 1024; i++
        }
        val num = if (v < 10) "%.1f".format(Locale.US, v) else v.roundToLong().toString()
        return "$num ${units[i]}"
    }

    fun formatMbps(v: Double): String {
        val safe = maxOf(0.0, v)
        // Below 100 one decimal is kept, e.g. 42.37 becomes 42.4, while 123.6 rounds to 124.
        return if (safe >= 100) safe.roundToLong().toString() else "%.1f".format(Locale.US, safe)
    }

    /** Speed value + unit. */
    fun formatSpeed(mbps: Double): Pair<String, String> {
        val v = maxOf(0.0, mbps)
        return if (v < 1.0) {
            // Converts Mbps to KB/s: 0.5 Mbps is 500,000 bits, or 62,500 bytes, which comes to
            // about 61 KB/s.
            val kbps = (v * 1_000_000 / 8 / 1024).roundToInt()
            kbps.toString() to "KB/s"
        } else formatMbps(v) to "Mbps"
    }

    /**
     * Patterns are built once, with the locale current when the object loads, so later locale
     * changes do not reach them.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault())
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.getDefault())

    fun formatDate(iso: String): String =
        try {
            Instant.parse(iso).atZone(ZoneId.systemDefault()).format(dateFormatter)
        } catch (e: Throwable) {
            iso
        }

    fun formatTimestamp(epochMs: Long): String =
        try {
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(dateTimeFormatter)
        } catch (e: Throwable) {
            ""
        }

    /** ISO instant → "MMM d, yyyy · HH:mm". */
    fun formatIsoDateTime(iso: String): String =
        try {
            Instant.parse(iso).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MMM d, yyyy · HH:mm", Locale.getDefault()))
        } catch (e: Throwable) {
            iso
        }

    fun daysLeft(iso: String): Int =
        try {
            val diffMs = Instant.parse(iso).toEpochMilli() - System.currentTimeMillis()
            // Any partial day counts as a whole one, so 36 hours left shows 2, and past instants
            // show 0.
            maxOf(0, ceil(diffMs / 86_400_000.0).toInt())
        } catch (e: Throwable) {
            0
        }

    fun formatCount(n: Int): String =
        NumberFormat.getIntegerInstance(Locale.getDefault()).format(n)
}

package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/** One completed speed test. */
@Serializable
data class SpeedResult(
    val pingMs: Int,
    val jitterMs: Int,
    /** Download throughput in megabits per second (Mbps). */
    val downMbps: Double,
    /** Upload throughput in megabits per second (Mbps). */
    val upMbps: Double,
    val at: Long,
    /** Whether the tunnel was up during the test. */
    val `protected`: Boolean,
)

package com.brasania.vpn.model

/** A snapshot of live link state. */
data class Telemetry(
    /** `null` while no ping value is known. */
    val pingMs: Int? = null,
    val downMbps: Double = 0.0,
    val upMbps: Double = 0.0,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    /** Recent download readings. */
    val downHistory: List<Double> = emptyList(),
    val upHistory: List<Double> = emptyList(),
)

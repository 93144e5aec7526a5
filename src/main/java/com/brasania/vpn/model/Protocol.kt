/*
 * Enumerates three OpenVPN transport choices, each carrying a short label, a full label, a
 * one-line hint and a lowercase apiParam string.
 */
package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/**
 * Marked serializable so kotlinx.serialization can store or send a chosen value.
 */
@Serializable
enum class Protocol(
    val label: String,
    val fullLabel: String,
    val hint: String,
    val apiParam: String,
) {
    SMART(
        label = "Smart",
        fullLabel = "OpenVPN Smart",
        hint = "Picks the best transport automatically",
        apiParam = "smart",
    ),
    UDP(
        label = "UDP",
        fullLabel = "OpenVPN UDP",
        hint = "Fastest for streaming and gaming",
        apiParam = "udp",
    ),
    TCP(
        label = "TCP",
        fullLabel = "OpenVPN TCP",
        hint = "Most reliable on strict networks",
        apiParam = "tcp",
    ),
}

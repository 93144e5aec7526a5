/*
 * Holds one immutable view of a VPN tunnel: status, stage, server and endpoint, start time,
 * traffic totals, throughput and disconnect reason.
 */
package com.brasania.vpn.vpn

import com.brasania.vpn.model.TunnelServer
import com.brasania.vpn.model.VirtualLocation
import com.brasania.vpn.model.VpnStatus

/**
 * Defaults describe a disconnected tunnel with zero traffic; copy() derives updated snapshots.
 */
data class VpnTunnelSnapshot(
    val status: VpnStatus = VpnStatus.DISCONNECTED,
    val stageMessage: String? = null,
    val activeServerLabel: String? = null,
    val activeServer: TunnelServer? = null,
    val virtualLocation: VirtualLocation? = null,
    val remoteHost: String? = null,
    val remotePort: Int? = null,
    val protocol: String? = null,
    val connectedAt: Long? = null,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val downMbps: Double = 0.0,
    val upMbps: Double = 0.0,
    val disconnectReason: String? = null
)

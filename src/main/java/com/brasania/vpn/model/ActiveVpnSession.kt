/*
 * Serializable record of the connected tunnel server, its connection time, and an optional virtual
 * location.
 */
package com.brasania.vpn.model

import kotlinx.serialization.Serializable

@Serializable
data class ActiveVpnSession(
    val server: TunnelServer,
    val connectedAt: Long,
    val virtual: VirtualLocation? = null,
)

package com.brasania.vpn.model

/**
 * An ovpn configuration together with the server details shown to the user.
 */
data class OvpnTunnelConfig(
    val ovpnConfig: String,   // raw ovpn file text
    val remoteHost: String,
    val remotePort: Int,
    val protocol: String,
    val serverName: String,   // human-readable server label
    val country: String,
)

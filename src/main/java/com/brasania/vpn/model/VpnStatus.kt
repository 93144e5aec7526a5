/*
 * Lists the five states the tunnel connection can be in.
 */
package com.brasania.vpn.model

enum class VpnStatus { DISCONNECTED, PREPARING, CONNECTING, CONNECTED, DISCONNECTING }

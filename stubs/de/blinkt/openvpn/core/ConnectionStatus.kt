// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
package de.blinkt.openvpn.core

/** The engine's connection levels that the app reacts to. */
enum class ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_START,
}

// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
package de.blinkt.openvpn.core

import java.util.UUID

/** A parsed tunnel profile: the remote it connects to and the options the app sets. */
class VpnProfile(val mServerName: String, val mServerPort: Int, val mUseUdp: Boolean) {
    val uuid: UUID = UUID.randomUUID()
    var mName: String = ""
    var mCompatMode: Int = 0
    var mUseDefaultRoute: Boolean = false
    var mUseDefaultRoutev6: Boolean = false
    var mOverrideDNS: Boolean = false
    var mDNS1: String = ""
    var mDNS2: String = ""
}

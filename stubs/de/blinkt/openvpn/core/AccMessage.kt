// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
package de.blinkt.openvpn.core

/** One ACC management message: its protocol, whether it is a fragment, and its decoded bytes. */
class AccMessage(val protocol: String, val fragment: Boolean, val message: ByteArray)

// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
package de.blinkt.openvpn.core

import android.content.Context

/** Holds the profile the engine runs. */
object ProfileManager {
    @Volatile var temporaryProfile: VpnProfile? = null
        private set

    @JvmStatic fun setTemporaryProfile(context: Context, profile: VpnProfile) {
        temporaryProfile = profile
    }

    @JvmStatic fun setConnectedVpnProfileDisconnected(context: Context) {
        temporaryProfile = null
    }
}

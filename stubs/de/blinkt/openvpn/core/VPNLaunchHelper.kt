// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent

/** Starts the engine's service for a profile. */
object VPNLaunchHelper {
    @JvmStatic fun startOpenVpn(profile: VpnProfile, context: Context, reason: String?, replaceRunning: Boolean) {
        context.startService(Intent(context, OpenVPNService::class.java).putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.uuid.toString()))
    }
}

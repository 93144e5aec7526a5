// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
// It opens no tunnel: on start it walks the connecting states to CONNECTED through VpnStatus and
// reports the app's own traffic counters while up; DISCONNECT_VPN stops it.
package de.blinkt.openvpn.core

import android.app.Activity
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.Process

class OpenVPNService : VpnService() {
    private val handler = Handler(Looper.getMainLooper())
    private var baseIn = 0L
    private var baseOut = 0L

    private val reportBytes = object : Runnable {
        override fun run() {
            VpnStatus.updateByteCount(traffic(TrafficStats.getUidRxBytes(Process.myUid())) - baseIn, traffic(TrafficStats.getUidTxBytes(Process.myUid())) - baseOut)
            handler.postDelayed(this, BYTE_COUNT_INTERVAL_MS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacksAndMessages(null)
        if (intent?.action == DISCONNECT_VPN) {
            VpnStatus.updateStateString("NOPROCESS", "Stopped", ConnectionStatus.LEVEL_NOTCONNECTED)
            stopSelf()
            return START_NOT_STICKY
        }
        val profile = ProfileManager.temporaryProfile
        if (profile == null || profile.uuid.toString() != intent?.getStringExtra(EXTRA_PROFILE_UUID)) {
            VpnStatus.updateStateString("NOPROCESS", "No profile", ConnectionStatus.LEVEL_NOTCONNECTED)
            stopSelf()
            return START_NOT_STICKY
        }
        val steps = listOf(
            "RESOLVE" to ConnectionStatus.LEVEL_START,
            (if (profile.mUseUdp) "WAIT" else "TCP_CONNECT") to ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
            "AUTH" to ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            "GET_CONFIG" to ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            "ASSIGN_IP" to ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            "ADD_ROUTES" to ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            "CONNECTED" to ConnectionStatus.LEVEL_CONNECTED,
        )
        steps.forEachIndexed { i, (state, level) ->
            handler.postDelayed({
                VpnStatus.updateStateString(state, profile.mServerName, level)
                if (level == ConnectionStatus.LEVEL_CONNECTED) {
                    baseIn = traffic(TrafficStats.getUidRxBytes(Process.myUid()))
                    baseOut = traffic(TrafficStats.getUidTxBytes(Process.myUid()))
                    handler.postDelayed(reportBytes, BYTE_COUNT_INTERVAL_MS)
                }
            }, STEP_MS * (i + 1))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun traffic(bytes: Long) = if (bytes == TrafficStats.UNSUPPORTED.toLong()) 0L else bytes

    companion object {
        const val DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN"
        const val EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID"
        private const val STEP_MS = 200L
        private const val BYTE_COUNT_INTERVAL_MS = 2_000L

        /**
         * This stub stores the class but never uses it, while the real service uses it as the
         * activity that its notification opens when tapped.
         */
        @Volatile var notificationActivityClass: Class<out Activity>? = null
            private set

        @JvmStatic fun setNotificationActivityClass(activityClass: Class<out Activity>) {
            notificationActivityClass = activityClass
        }
    }
}

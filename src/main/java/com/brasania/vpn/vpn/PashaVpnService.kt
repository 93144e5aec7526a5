/*
 * Keeps one app-wide snapshot of the OpenVPN tunnel as a StateFlow and drives the OpenVPN engine.
 * startService parses a config into a profile, publishes a CONNECTING snapshot and launches the
 * engine. From then on the engine's state and byte-count listeners, registered once by
 * ensureListeners, rewrite the snapshot as handshake stages, connection, traffic and disconnection
 * arrive. stopService sets userRequestedStop before asking the engine to disconnect, so the
 * listener then reports no progress and no reason for that stop. syncStateOnAppLaunch and
 * isVpnCurrentlyActive combine the snapshot, the system's VPN transport and the engine's own flag
 * to detect a tunnel that is already running.
 */
package com.brasania.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.brasania.vpn.MainActivity
import com.brasania.vpn.model.ActiveVpnSession
import com.brasania.vpn.model.TunnelServer
import com.brasania.vpn.model.VirtualLocation
import com.brasania.vpn.model.VpnStatus
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus as OpenVpnStatus
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PashaVpnService {

    /**
     * Listeners, start, stop and sync all replace or copy this value; outside code reads only the
     * read-only view below.
     */
    private val _tunnelState = MutableStateFlow(VpnTunnelSnapshot())
    val tunnelState: StateFlow<VpnTunnelSnapshot> = _tunnelState.asStateFlow()

    /**
     * Guards ensureListeners so the listeners are added to the engine at most once, as long as
     * registration succeeds.
     */
    private val listenersRegistered = AtomicBoolean(false)

    /**
     * Set by stopService and cleared by startService or a CONNECTED event; while it is true,
     * progress and no-network events are ignored and a disconnect carries no reason.
     */
    @Volatile
    private var userRequestedStop: Boolean = false

    /**
     * Time of the last startService launch, used only to filter an early NOPROCESS event.
     */
    @Volatile
    private var activeAttemptStartedAt: Long = 0L

    /**
     * Maps engine connection levels onto the snapshot; any level not listed leaves the snapshot
     * untouched.
     */
    private val stateListener = object : OpenVpnStatus.StateListener {
        override fun updateState(
            state: String?,
            logmessage: String?,
            localizedResId: Int,
            level: ConnectionStatus?,
            intent: Intent?
        ) {
            val current = _tunnelState.value
            when (level) {
                ConnectionStatus.LEVEL_CONNECTED -> {
                    userRequestedStop = false
                    // An existing connectedAt is kept, so a repeated CONNECTED event, or one after
                    // syncStateOnAppLaunch, does not reset the session timer.
                    _tunnelState.value = current.copy(
                        status = VpnStatus.CONNECTED,
                        stageMessage = null,
                        disconnectReason = null,
                        connectedAt = current.connectedAt ?: System.currentTimeMillis()
                    )
                }

                ConnectionStatus.LEVEL_START,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET -> {
                    // Late progress events after a user stop would otherwise flip the snapshot
                    // back to CONNECTING.
                    if (userRequestedStop) return
                    // Engine state names are matched case-insensitively, so "auth" gives the
                    // certificate message; a null or unknown name gets the generic text.
                    val stageText = when (state?.uppercase()) {
                        "WAIT" -> "Handshaking with VPN server"
                        "AUTH" -> "Verifying embedded certificate"
                        "GET_CONFIG" -> "Receiving tunnel configuration"
                        "ASSIGN_IP" -> "Assigning virtual IP address"
                        "ADD_ROUTES" -> "Routing device traffic through VPN"
                        "TCP_CONNECT" -> "Opening TCP tunnel"
                        "RESOLVE" -> "Resolving server endpoint"
                        else -> "Establishing encrypted tunnel"
                    }
                    _tunnelState.value = current.copy(
                        status = VpnStatus.CONNECTING,
                        stageMessage = stageText,
                        disconnectReason = null
                    )
                }

                ConnectionStatus.LEVEL_NONETWORK -> {
                    // Only the stage text changes and the status stays; a tunnel already
                    // DISCONNECTED or stopped by the user is left alone.
                    if (!userRequestedStop && current.status != VpnStatus.DISCONNECTED) {
                        _tunnelState.value = current.copy(
                            stageMessage = "Waiting for network connectivity"
                        )
                    }
                }

                ConnectionStatus.LEVEL_NOTCONNECTED -> {
                    val attemptAge = System.currentTimeMillis() - activeAttemptStartedAt
                    // Example: 800 ms after startService, while still CONNECTING, a NOPROCESS
                    // event is dropped; the same event at 2000 ms, or after a user stop, ends in
                    // DISCONNECTED.
                    val transientProcessStop = !userRequestedStop &&
                        current.status == VpnStatus.CONNECTING &&
                        attemptAge < 1500 &&
                        state == "NOPROCESS"

                    if (transientProcessStop) return

                    // A reason appears only for an auth failure or for losing a tunnel that was
                    // CONNECTED; a user stop or a failed attempt without AUTH_FAILED gets none.
                    val reason = when {
                        userRequestedStop -> null
                        state == "AUTH_FAILED" -> "Server rejected tunnel session. Try another server."
                        current.status == VpnStatus.CONNECTED -> "PASHA VPN disconnected."
                        else -> null
                    }

                    // A fresh snapshot clears the server, session, endpoint and traffic fields
                    // instead of copying them.
                    _tunnelState.value = VpnTunnelSnapshot(
                        status = VpnStatus.DISCONNECTED,
                        disconnectReason = reason
                    )
                }

                else -> Unit
            }
        }

        override fun setConnectedVPN(uuid: String?) = Unit
    }

    /**
     * Traffic figures are written only while CONNECTED, so counters from a tunnel being torn down
     * cannot reappear on a disconnected snapshot.
     */
    private val byteCountListener = OpenVpnStatus.ByteCountListener { inBytes, outBytes, diffIn, diffOut ->
        // update() applies the copy atomically, so a stop landing meanwhile is not overwritten.
        _tunnelState.update { current ->
            if (current.status != VpnStatus.CONNECTED) return@update current
            // Rates assume the engine reports deltas every two seconds: a diffIn of 250000 bytes
            // gives 250000 * 8 / 1000000 / 2 = 1.0 Mbps.
            val intervalSec = 2.0
            val downMbps = (diffIn * 8.0) / 1_000_000.0 / intervalSec
            val upMbps = (diffOut * 8.0) / 1_000_000.0 / intervalSec
            // Negative totals or rates are clamped to zero before they reach the UI.
            current.copy(
                rxBytes = inBytes.coerceAtLeast(0L),
                txBytes = outBytes.coerceAtLeast(0L),
                downMbps = downMbps.coerceAtLeast(0.0),
                upMbps = upMbps.coerceAtLeast(0.0)
            )
        }
    }

    private fun ensureListeners() {
        // compareAndSet lets only one caller register; if any registration call throws, the flag
        // is reset so a later call tries again.
        if (listenersRegistered.compareAndSet(false, true)) {
            runCatching {
                OpenVPNService.setNotificationActivityClass(MainActivity::class.java)
                OpenVpnStatus.addStateListener(stateListener)
                OpenVpnStatus.addByteCountListener(byteCountListener)
            }.onFailure {
                listenersRegistered.set(false)
            }
        }
    }

    /**
     * Checks three sources in turn, the snapshot, the system network list, then the engine's own
     * flag, and returns true on the first hit; an exception from the engine counts as inactive.
     */
    fun isVpnCurrentlyActive(context: Context): Boolean {
        if (_tunnelState.value.status == VpnStatus.CONNECTED) return true
        if (hasSystemVpnTransport(context)) return true
        return runCatching { OpenVpnStatus.isVPNActive() }.getOrDefault(false)
    }

    /**
     * Matches a VPN transport on any network the ConnectivityManager lists, not only this
     * engine's; a missing service, missing capabilities or any exception yields false.
     */
    private fun hasSystemVpnTransport(context: Context): Boolean {
        return runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching false
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@any false
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        }.getOrDefault(false)
    }

    /**
     * Returns false and changes nothing when no tunnel is detected; the system and engine checks
     * count only when a saved session exists, while a CONNECTED or CONNECTING snapshot counts
     * alone.
     */
    fun syncStateOnAppLaunch(context: Context, savedSession: ActiveVpnSession?): Boolean {
        val current = _tunnelState.value
        val engineActive = current.status == VpnStatus.CONNECTED ||
            current.status == VpnStatus.CONNECTING ||
            (savedSession != null && hasSystemVpnTransport(context)) ||
            run {
                if (savedSession == null) false
                else runCatching { OpenVpnStatus.isVPNActive() }.getOrDefault(false)
            }

        if (!engineActive) return false

        // Listeners are registered before the snapshot is rebuilt so later engine events keep it
        // current.
        ensureListeners()
        // Prefer the state after registering listeners, then the earlier state, then the saved session
        val refreshed = _tunnelState.value
        val server = refreshed.activeServer ?: current.activeServer ?: savedSession?.server
        val virtual = refreshed.virtualLocation ?: current.virtualLocation ?: savedSession?.virtual
        // With no known start time from any source, the session timer starts from now.
        val connectedAt = refreshed.connectedAt ?: current.connectedAt ?: savedSession?.connectedAt
            ?: System.currentTimeMillis()
        // Only a CONNECTING status read before registration is kept; any other status,
        // DISCONNECTED included, becomes CONNECTED because a tunnel was detected.
        val resolvedStatus = when {
            current.status == VpnStatus.CONNECTING -> VpnStatus.CONNECTING
            else -> VpnStatus.CONNECTED
        }

        _tunnelState.value = refreshed.copy(
            status = resolvedStatus,
            activeServerLabel = refreshed.activeServerLabel
                ?: current.activeServerLabel
                ?: server?.let { "${it.country} · ${it.name}" },
            activeServer = server,
            virtualLocation = virtual,
            connectedAt = connectedAt,
            stageMessage = if (resolvedStatus == VpnStatus.CONNECTED) null else refreshed.stageMessage
        )
        return true
    }

    /**
     * Marks the tunnel CONNECTED with the given server details while keeping traffic counters and
     * endpoint fields from the current snapshot; no engine call is made.
     */
    fun updateConnectedSession(
        server: TunnelServer,
        virtual: VirtualLocation?,
        connectedAt: Long
    ) {
        val current = _tunnelState.value
        _tunnelState.value = current.copy(
            status = VpnStatus.CONNECTED,
            activeServerLabel = "${server.country} · ${server.name}",
            activeServer = server,
            virtualLocation = virtual,
            connectedAt = connectedAt,
            stageMessage = null
        )
    }

    /**
     * Returns true once the engine launch has been requested, not when the tunnel is up; CONNECTED
     * arrives later through stateListener.
     */
    fun startService(
        context: Context,
        serverLabel: String,
        dnsBlock: Boolean,
        ovpnConfig: String,
        remoteHost: String = "",
        remotePort: Int = 1194,
        protocol: String = "udp",
        server: TunnelServer? = null
    ): Boolean {
        // The application context is used so the profile and engine launch are not tied to the
        // caller's Activity.
        val appContext = context.applicationContext
        ensureListeners()

        // A blank config fails at once with a DISCONNECTED snapshot and no engine call.
        if (ovpnConfig.isBlank()) {
            _tunnelState.value = VpnTunnelSnapshot(
                status = VpnStatus.DISCONNECTED,
                disconnectReason = "Could not load server tunnel profile."
            )
            return false
        }

        // Any exception from parsing, profile setup or launch is caught here and turned into a
        // DISCONNECTED snapshot with a reason, returning false.
        return runCatching {
            val cp = ConfigParser()
            cp.parseConfig(StringReader(ovpnConfig))
            val vpnProfile = cp.convertProfile()
            vpnProfile.mName = serverLabel
            vpnProfile.mCompatMode = 20400
            // Both default routes send all IPv4 and IPv6 traffic through the tunnel.
            vpnProfile.mUseDefaultRoute = true
            vpnProfile.mUseDefaultRoutev6 = true
            // With dnsBlock the profile's DNS servers are overridden by the two fixed ones below;
            // otherwise the config's own DNS settings stay.
            if (dnsBlock) {
                vpnProfile.mOverrideDNS = true
                vpnProfile.mDNS1 = "1.1.1.1"
                vpnProfile.mDNS2 = "1.0.0.1"
            }

            // Flag and timestamp are reset before launch so events from this attempt are not
            // ignored and the NOPROCESS window counts from now.
            userRequestedStop = false
            activeAttemptStartedAt = System.currentTimeMillis()
            // A blank remoteHost is stored as null; port and protocol are stored as given.
            _tunnelState.value = VpnTunnelSnapshot(
                status = VpnStatus.CONNECTING,
                activeServerLabel = serverLabel,
                activeServer = server,
                stageMessage = "Starting OpenVPN engine",
                remoteHost = remoteHost.ifBlank { null },
                remotePort = remotePort,
                protocol = protocol
            )

            // The profile is registered with ProfileManager before startOpenVpn is called with the
            // same profile.
            ProfileManager.setTemporaryProfile(appContext, vpnProfile)
            VPNLaunchHelper.startOpenVpn(vpnProfile, appContext, "PASHA VPN connect", true)
            true
        }.getOrElse {
            _tunnelState.value = VpnTunnelSnapshot(
                status = VpnStatus.DISCONNECTED,
                disconnectReason = "Failed to initialize OpenVPN profile."
            )
            false
        }
    }

    fun stopService(context: Context) {
        val appContext = context.applicationContext
        // The flag is set first so events produced by the shutdown are treated as a user-requested
        // stop.
        userRequestedStop = true
        runCatching {
            ProfileManager.setConnectedVpnProfileDisconnected(appContext)
            // The disconnect intent is sent only when some tunnel is detected; any failure in this
            // block is swallowed.
            val engineActive = hasSystemVpnTransport(appContext) ||
                runCatching { OpenVpnStatus.isVPNActive() }.getOrDefault(false)
            if (engineActive) {
                val stopIntent = Intent(appContext, OpenVPNService::class.java).apply { action = "de.blinkt.openvpn.DISCONNECT_VPN" }
                appContext.startService(stopIntent)
            }
        }
        // The snapshot is cleared whether or not the engine stop succeeded.
        _tunnelState.value = VpnTunnelSnapshot(status = VpnStatus.DISCONNECTED)
    }
}

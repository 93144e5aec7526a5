/*
 * Checks how the service maps engine events into tunnelState, by calling the engine's static
 * VpnStatus update methods directly with no real tunnel. Each test starts the service first with a
 * one-remote profile and stops it afterwards. It reads the newest tunnel state after each event.
 */
package com.brasania.vpn.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brasania.vpn.model.VpnStatus
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus as EngineStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PashaVpnServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Read on every access, so each assert sees the state after the latest engine event.
     */
    private val state get() = PashaVpnService.tunnelState.value

    @Before fun start() {
        PashaVpnService.startService(context, "Germany · Frankfurt 1", dnsBlock = true, ovpnConfig = "client\nremote 203.0.113.10 1194 udp\n")
    }

    @After fun stop() = PashaVpnService.stopService(context)

    @Test
    fun engineStatesMapToTheTunnelState() {
        // A NOPROCESS right after the start is the engine restarting, not a drop.
        EngineStatus.updateStateString("NOPROCESS", null, ConnectionStatus.LEVEL_NOTCONNECTED)
        assertEquals(VpnStatus.CONNECTING, state.status)
        EngineStatus.updateStateString("AUTH", null, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED)
        // An AUTH event while connecting shows this stage message.
        assertEquals("Verifying embedded certificate", state.stageMessage)
        EngineStatus.updateStateString("AUTH_FAILED", null, ConnectionStatus.LEVEL_NOTCONNECTED)
        // AUTH_FAILED ends the attempt as DISCONNECTED, with a reason telling the user to try
        // another server.
        assertEquals(VpnStatus.DISCONNECTED, state.status)
        assertEquals("Server rejected tunnel session. Try another server.", state.disconnectReason)
    }

    @Test
    fun byteCountsBecomeMbpsWhileConnected() {
        EngineStatus.updateStateString("CONNECTED", null, ConnectionStatus.LEVEL_CONNECTED)
        // Totals are kept as given. The rates follow the growth between the two updates, 500,000
        // bytes down and 125,000 up, which is the same 4:1 ratio as 2.0 and 0.5 Mbps.
        EngineStatus.updateByteCount(250_000, 0)
        EngineStatus.updateByteCount(750_000, 125_000)
        assertEquals(750_000L, state.rxBytes)
        assertEquals(125_000L, state.txBytes)
        assertEquals(2.0, state.downMbps, 1e-9)
        assertEquals(0.5, state.upMbps, 1e-9)
    }

    @Test
    fun aStopByTheUserShowsNoErrorAndABlankProfileIsRefused() {
        EngineStatus.updateStateString("CONNECTED", null, ConnectionStatus.LEVEL_CONNECTED)
        // Stopping first marks the drop as asked for, so the NOPROCESS that follows ends in
        // DISCONNECTED with no reason shown.
        PashaVpnService.stopService(context)
        EngineStatus.updateStateString("NOPROCESS", null, ConnectionStatus.LEVEL_NOTCONNECTED)
        assertEquals(VpnStatus.DISCONNECTED, state.status)
        assertNull(state.disconnectReason)
        // A profile of only whitespace makes startService return false and set a reason instead of
        // starting.
        assertFalse(PashaVpnService.startService(context, "x", false, " "))
        assertEquals("Could not load server tunnel profile.", state.disconnectReason)
    }
}

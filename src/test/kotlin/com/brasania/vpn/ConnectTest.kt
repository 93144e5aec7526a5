package com.brasania.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.brasania.vpn.data.PreferencesStore
import com.brasania.vpn.model.VpnStatus
import com.brasania.vpn.vpn.PashaVpnService
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus as EngineStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private var activity: MainActivity? = null
    private val state get() = (activity ?: compose.activity).uiState

    private fun ready() = compose.waitFor { compose.hasText("Lisbon, Portugal") && state.catalog != null }

    private fun connectFromHome() {
        compose.onNodeWithTag("connect_button").performScrollTo().performClick()
        compose.waitFor { state.status == VpnStatus.CONNECTED && state.virtual != null }
        // The connect is done once its session, exit included, is saved and the view model resumed.
        val prefs = PreferencesStore(compose.activity)
        compose.waitFor { runBlocking { prefs.getActiveSession()?.virtual } != null }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectShowsTheExitThenDisconnectBringsBackTheRealLocation() {
        ready()
        connectFromHome()
        compose.waitFor { compose.hasText("Frankfurt, Germany") && compose.hasText("Protected") }
        compose.onNodeWithTag("connection_time").assertExists()
        compose.waitFor { state.telemetry.pingMs != null }
        compose.onNodeWithTag("connect_button").performScrollTo().performClick()
        compose.waitFor { state.status == VpnStatus.DISCONNECTED && compose.hasText("Lisbon, Portugal") }
        assertEquals(VpnStatus.DISCONNECTED, PashaVpnService.tunnelState.value.status)
    }

    @Test
    fun vpnConsentRefusedFailsAndGrantedConnects() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        ready()
        compose.onNodeWithTag("connect_button").performClick()
        compose.waitFor { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        var request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        compose.waitFor { compose.hasText("VPN permission was not granted.") }
        assertEquals(VpnStatus.DISCONNECTED, state.status)

        compose.onNodeWithTag("connect_button").performClick()
        compose.waitFor { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        request = shadowOf(compose.activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        compose.waitFor { state.status == VpnStatus.CONNECTED && state.virtual != null }
    }

    @Test
    fun notificationPermissionIsAskedBeforeTheFirstConnect() {
        shadowOf(compose.activity.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ready()
        compose.onNodeWithTag("connect_button").performClick()
        compose.waitForIdle()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(VpnStatus.DISCONNECTED, state.status)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val asked = shadowOf(compose.activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        compose.waitFor { state.status == VpnStatus.CONNECTED }
    }

    @Test
    fun aCountryTargetConnectsToThatCountry() {
        ready()
        compose.onNodeWithTag("target_country_nl").performScrollTo().performClick()
        compose.waitFor { state.status == VpnStatus.CONNECTED && state.virtual != null }
        assertEquals("Amsterdam", state.virtual!!.city)
        assertEquals("Netherlands", state.activeServer!!.country)
    }

    @Test
    fun aProfileThatCannotBeFetchedFailsWithItsMessage() {
        ready()
        backend.standIn!!.close()
        compose.onNodeWithTag("connect_button").performClick()
        compose.waitFor { compose.hasText("Could not fetch server configuration", substring = true) }
        assertEquals(VpnStatus.DISCONNECTED, state.status)
    }

    @Test
    fun aTunnelDroppedByTheEngineShowsWhy() {
        ready()
        connectFromHome()
        EngineStatus.updateStateString("NOPROCESS", "gone", ConnectionStatus.LEVEL_NOTCONNECTED)
        compose.waitFor { compose.hasText("PASHA VPN disconnected.", substring = true) }
        assertEquals(VpnStatus.DISCONNECTED, state.status)
    }

    @Test
    fun aRunningTunnelIsRestoredOnTheNextStart() {
        ready()
        connectFromHome()
        val server = state.activeServer
        compose.activityRule.scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitFor { state.status == VpnStatus.CONNECTED }
        assertEquals(server, state.activeServer)
        assertTrue(state.virtual != null)
    }
}

/*
 * Covers settings that must survive a relaunch, the reconnect offer after a change made while
 * connected, and the button that opens Android's VPN settings. The relaunch test closes the rule's
 * activity and launches a new MainActivity itself. It stores that activity so that state reads the
 * new instance's view model, not the closed one.
 */
package com.brasania.vpn

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.model.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private var activity: MainActivity? = null
    /**
     * Reads from the relaunched activity once there is one, and otherwise from the rule's
     * activity.
     */
    private val state get() = (activity ?: compose.activity).uiState

    @Test
    fun choicesAreKeptAcrossARelaunch() {
        compose.onNodeWithTag("settings_button").performClick()
        compose.onNodeWithTag("protocol_tcp").performClick()
        compose.onNodeWithTag("settings_kill_switch_toggle").performScrollTo().performClick()
        // Both changes must reach the view model before settings close and the activity goes away.
        compose.waitFor { state.protocol == Protocol.TCP && state.killSwitch }
        compose.onNodeWithTag("close_settings_button").performScrollTo().performClick()
        compose.waitForIdle()
        compose.activityRule.scenario.close()
        // Runs the main looper's pending work, so the closed activity's teardown finishes before a
        // new one is launched.
        shadowOf(Looper.getMainLooper()).idle()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // dnsBlock was never touched here, so it comes back at its default of true alongside the
        // two changed values.
        compose.waitFor { state.protocol == Protocol.TCP && state.killSwitch && state.dnsBlock }
    }

    @Test
    fun aChangeWhileConnectedOffersAReconnect() {
        compose.waitFor { state.catalog != null }
        compose.onNodeWithTag("connect_button").performClick()
        compose.waitFor { state.status == VpnStatus.CONNECTED && state.virtual != null }
        compose.onNodeWithTag("settings_button").performClick()
        compose.onNodeWithTag("settings_dns_toggle").performScrollTo().performClick()
        compose.waitFor { compose.hasText("Setting saved", substring = true) }
        compose.onNodeWithTag("close_settings_button").performScrollTo().performClick()
        compose.onNodeWithText("Reconnect").performClick()
        // The status must first leave CONNECTED and then reach it again. Waiting only for the
        // second state could pass on the old connection.
        compose.waitFor { state.status != VpnStatus.CONNECTED }
        compose.waitFor { state.status == VpnStatus.CONNECTED && state.virtual != null }
        // The DNS toggle started on, so one tap leaves dnsBlock false for the new connection.
        assertEquals(false, state.dnsBlock)
    }

    @Test
    fun openVpnSettingsStartsAndroidsVpnSettings() {
        compose.onNodeWithTag("settings_button").performClick()
        compose.onNodeWithTag("open_vpn_settings_button").performScrollTo().performClick()
        compose.waitForIdle()
        // Robolectric records started activities instead of opening them, so the intent's action
        // can be read back.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(compose.activity.application).nextStartedActivity.action)
    }
}

package com.brasania.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.brasania.vpn.model.VpnStatus
import com.brasania.vpn.ui.viewmodel.VpnViewModel
import com.brasania.vpn.vpn.PashaVpnService
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val state get() = ViewModelProvider(compose.activity)[VpnViewModel::class.java].uiState.value

    @Test
    fun connectShowsTheExitThenDisconnectBringsBackTheRealLocation() {
        compose.waitFor { compose.hasText("Lisbon, Portugal") && state.catalog != null }
        compose.onNodeWithTag("connect_button").performClick()
        compose.waitFor { state.status == VpnStatus.CONNECTED && state.virtual != null }
        compose.waitFor { compose.hasText("Frankfurt, Germany") && compose.hasText("Protected") }
        compose.onNodeWithTag("connection_time").assertExists()
        compose.waitFor { state.telemetry.pingMs != null }
        compose.onNodeWithTag("connect_button").performScrollTo().performClick()
        compose.waitFor { state.status == VpnStatus.DISCONNECTED && compose.hasText("Lisbon, Portugal") }
        assertEquals(VpnStatus.DISCONNECTED, PashaVpnService.tunnelState.value.status)
    }
}

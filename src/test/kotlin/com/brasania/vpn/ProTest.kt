package com.brasania.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.brasania.vpn.model.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value: each read fetches the view model's current state, so an
     * assert made after a wait sees the latest values.
     */
    private val state get() = compose.activity.uiState

    @Test
    fun aCodeIsSentAndRefusedAndAMalformedOneIsNotSent() {
        compose.onNodeWithTag("nav_pro").performClick()
        compose.onNodeWithTag("redeem_input").performScrollTo().performTextInput("abcd 1234")
        compose.onNodeWithTag("redeem_button").performScrollTo().performClick()
        compose.waitFor { compose.hasText("That code isn't valid. Check it and try again.") }
        assertEquals(1, backend.standIn!!.hits("redeem"))
        assertFalse(state.pro.active)

        compose.onNodeWithTag("redeem_input").performTextClearance()
        compose.onNodeWithTag("redeem_input").performTextInput("a!")
        compose.onNodeWithTag("redeem_button").performScrollTo().performClick()
        compose.waitFor { compose.hasText("That doesn't look like a valid code") }
        assertEquals(1, backend.standIn!!.hits("redeem"))
    }

    @Test
    fun theRandomTargetAsAFreeUserLandsOnPro() {
        compose.waitFor { state.catalog != null }
        // The tap waits until the catalog has loaded, so it hits a filled catalog rather than an
        // empty one.
        compose.onNodeWithTag("target_random").performScrollTo().performClick()
        compose.waitFor { compose.hasText("Random location is a Pro feature.", substring = true) }
        compose.waitFor { compose.hasText("Redeem a Pro code") }
        // A free user is sent to the Pro screen instead, and no connection is started.
        assertEquals(VpnStatus.DISCONNECTED, state.status)
    }
}

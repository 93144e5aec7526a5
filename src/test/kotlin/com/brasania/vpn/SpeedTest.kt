package com.brasania.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.brasania.vpn.model.SpeedPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val state get() = compose.activity.uiState

    @Test
    fun aSpeedTestCompletesAndIsKeptInTheHistory() {
        compose.onNodeWithTag("nav_speed").performClick()
        compose.onNodeWithTag("speed_start").performClick()
        // A full test can run well past the default 20 s of looper time, so this wait allows 60 s.
        compose.waitFor(60_000) { state.speedPhase == SpeedPhase.DONE && state.speedHistory.isNotEmpty() }
        compose.waitFor { compose.hasText("Complete") && compose.hasText("Recent tests") }
        val result = state.speedHistory.single()
        assertTrue(result.downMbps > 0 && result.upMbps > 0 && result.pingMs >= 0)
        // The shown download and the stored entry come from the same measurement, so they must be
        // equal with zero tolerance.
        assertEquals(result.downMbps, state.speedDownResult!!, 0.0)
    }
}

@RunWith(RobolectricTestRunner::class)
class SpeedFailureTest {
    @get:Rule(order = 0) val backend = BackendRule(reachable = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val state get() = compose.activity.uiState

    @Test
    fun aServerThatDoesNotAnswerEndsInErrorWithNoHistory() {
        compose.onNodeWithTag("nav_speed").performClick()
        compose.onNodeWithTag("speed_start").performClick()
        // Failure is allowed up to 30 s of looper time to surface.
        compose.waitFor(30_000) { state.speedPhase == SpeedPhase.ERROR }
        compose.waitFor { compose.hasText("Test failed") && compose.hasText("Test again") }
        assertTrue(state.speedHistory.isEmpty())
    }
}

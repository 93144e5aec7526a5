package com.brasania.vpn

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private var activity: MainActivity? = null
    private val state get() = (activity ?: compose.activity).uiState

    /**
     * Counts matching nodes without asserting, so it can be polled inside waitFor both while the
     * dialog is up and after it is gone.
     */
    private fun dialogShown() = compose.onAllNodes(androidx.compose.ui.test.hasTestTag("update_dialog")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun laterKeepsThatVersionDismissedAcrossARestart() {
        compose.waitFor { dialogShown() && compose.hasText("v1.2.0", substring = true) }
        compose.onNodeWithTag("update_later").performClick()
        compose.waitFor { !dialogShown() }
        compose.activityRule.scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // A second latest hit shows the relaunched activity asked again, so the absent dialog
        // below reflects the dismissal and not a missing answer.
        compose.waitFor { backend.standIn!!.hits("latest") == 2 }
        // The answer is in; give it the time it would take to show a dialog.
        runCatching { compose.waitFor(2_000) { dialogShown() } }
        // The view model offers no update either, so the version is not merely hidden in the UI.
        assertNull(state.availableUpdate)
        assertFalse(dialogShown())
    }

    @Test
    fun updateNowOpensTheDownload() {
        compose.waitFor { dialogShown() }
        compose.onNodeWithTag("update_now").performClick()
        // The tap starts an ACTION_VIEW intent, which Robolectric records on the activity instead
        // of opening.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://releases.example/brasania-vpn/1.2.0/brasania-vpn-1.2.0.apk", opened.dataString)
    }
}

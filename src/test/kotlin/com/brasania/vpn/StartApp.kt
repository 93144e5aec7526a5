/*
 * Drives the app from a cold start and captures the screen twice by drawing the window's decor
 * view into a bitmap. Native graphics mode gives real rendered pixels instead of a blank drawing.
 * Connecting works because each waitFor hands the service starts the app requested to the engine.
 */
package com.brasania.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity under Robolectric against the backend
 * stand-in, writes target/start-home.png, connects from Home, writes target/start-connected.png
 * and disconnects.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Home counts as ready once this text is shown, so the first shot waits for it.
        compose.waitFor { compose.hasText("Lisbon, Portugal") }
        screenshot("start-home.png")
        compose.onNodeWithTag("connect_button").performClick()
        // This text appears once the connection has been made.
        compose.waitFor { compose.hasText("Frankfurt, Germany") }
        compose.waitFor { compose.onAllNodesWithTag("update_later").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("update_later").performClick()
        compose.waitForIdle()
        screenshot("start-connected.png")
        // The connect button toggles: tapped again while connected, it disconnects.
        compose.onNodeWithTag("connect_button").performScrollTo().performClick()
        compose.waitFor { compose.hasText("Disconnected") }
    }

    private fun screenshot(name: String) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // Sized to the decor view, which the waitForIdle above has let lay out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws. PNG ignores the quality of 100.
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: wrote target/$name")
    }
}

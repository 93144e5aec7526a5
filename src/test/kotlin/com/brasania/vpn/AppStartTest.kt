package com.brasania.vpn

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeWithNavigationAndRealLocation() {
        compose.onNodeWithTag("connect_button").assertIsDisplayed()
        listOf("nav_home", "nav_servers", "nav_speed", "nav_pro", "nav_about").forEach { compose.onNodeWithTag(it).assertIsDisplayed() }
        val channels = compose.activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(channels.getNotificationChannel(PashaVpnApp.VPN_CHANNEL_ID))
        compose.waitFor { compose.hasText("Lisbon, Portugal") }
    }

    @Test
    fun aboutLinksOpenTheirUrlsAndTheChatCarriesTheDeviceId() {
        compose.onNodeWithTag("nav_about").performClick()
        compose.waitFor { compose.activity.uiState.deviceId != null }
        compose.onNodeWithTag("link_website").performScrollTo().performClick()
        val website = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, website.action)
        assertEquals("https://vpn-app.example/", website.dataString)
        compose.onNodeWithTag("link_whatsapp_chat").performScrollTo().performClick()
        val chat = shadowOf(compose.activity).nextStartedActivity.dataString!!
        val shortId = compose.activity.uiState.deviceId!!.removePrefix("pd_").take(8)
        assertTrue(chat, chat.startsWith("https://wa.me/") && chat.contains("Device+ID%3A+$shortId"))
    }
}

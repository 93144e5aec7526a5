package com.brasania.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import com.brasania.vpn.model.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val state get() = compose.activity.uiState

    /**
     * Waiting for the catalog first means the list is already filled when the screen opens.
     * waitForIdle lets the navigation settle before the caller looks up nodes.
     */
    private fun openServers() {
        compose.waitFor { state.catalog != null }
        compose.onNodeWithTag("nav_servers").performClick()
        compose.waitForIdle()
    }

    @Test
    fun searchFilterClearAndFavourite() {
        openServers()
        compose.onNodeWithTag("servers_search").performTextInput("Tokyo")
        // The search alone matches exactly one server, shown by its display name.
        compose.waitFor { compose.hasText("1 server found") && compose.hasText("Tokyo 1") }
        compose.onNodeWithTag("tier_free").performClick()
        // The Tokyo match is not free, so adding the free tier on top of the search leaves
        // nothing.
        compose.waitFor { compose.hasText("No servers match your filters") }
        compose.onNodeWithTag("clear_filters").performClick()
        // Clearing drops both the search and the tier, bringing back all 13 servers, the same
        // total CatalogRepositoryTest reads from the fleet file.
        compose.waitFor { compose.hasText("13 servers found") }

        compose.onNodeWithTag("servers_list").performScrollToNode(hasTestTag("server_7"))
        compose.onNodeWithTag("server_7_star").performClick()
        // Favourites are kept as a list of server ids, so one star on server 7 gives exactly [7].
        compose.waitFor { state.favorites == listOf(7) }
        // The Favourites heading is reached first and then the favourite row, which carries its
        // own favorite_7 tag apart from the server_7 row.
        compose.onNodeWithTag("servers_list").performScrollToNode(hasText("Favourites"))
        compose.onNodeWithTag("servers_list").performScrollToNode(hasTestTag("favorite_7"))
        compose.onNodeWithTag("favorite_7").assertExists()
    }

    @Test
    fun aCountryShowsFiveServersUntilShowAll() {
        openServers()
        compose.onNodeWithTag("servers_list").performScrollToNode(hasTestTag("expand_Germany"))
        // Hamburg 1 is not shown before expanding, because a country lists only its first five
        // servers.
        assertFalse(compose.hasText("Hamburg 1"))
        compose.onNodeWithTag("expand_Germany").performClick()
        compose.onNodeWithTag("servers_list").performScrollToNode(hasTestTag("server_5"))
        // After expanding, the hidden server appears and the button changes to Show fewer.
        compose.waitFor { compose.hasText("Hamburg 1") && compose.hasText("Show fewer") }
    }

    @Test
    fun tappingAFreeServerConnectsFromHome() {
        openServers()
        compose.onNodeWithTag("servers_list").performScrollToNode(hasTestTag("server_6"))
        compose.onNodeWithTag("server_6").performClick()
        // Tapping a server starts a connection directly. The wait also needs state.virtual, which
        // holds the location checked next.
        compose.waitFor { state.status == VpnStatus.CONNECTED && state.virtual != null }
        assertEquals("Amsterdam", state.virtual!!.city)
        // The connect button exists again, so the app went back to Home after connecting.
        compose.onNodeWithTag("connect_button").assertExists()
    }
}

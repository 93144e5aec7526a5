/*
 * Checks the preferences store on the app's DataStore: device id, favourites, setting defaults,
 * saved Pro state and speed history. Each test starts from freshPreferences. put writes raw
 * strings under the store's own keys, to test how the store reads values it did not write itself.
 */
package com.brasania.vpn.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.brasania.vpn.model.ProState
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.model.SpeedResult
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.brasania.vpn.freshPreferences
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lazy, so the store is built inside the test body, after freshPreferences has reset the
     * DataStore for this test.
     */
    private val store by lazy { PreferencesStore(context) }

    @Before fun clear() = freshPreferences()

    private fun put(key: androidx.datastore.preferences.core.Preferences.Key<String>, value: String) =
        runBlocking { context.dataStore.edit { it[key] = value } }

    @Test
    fun theDeviceIdIsMadeOnceAndAnEncryptedOneIsReplaced() = runBlocking {
        val id = store.getOrCreateDeviceId()
        // The id is pd_ followed by 24 lower-case hex digits, and a second call returns the same
        // id.
        assertTrue(id, id.matches(Regex("pd_[0-9a-f]{24}")))
        assertEquals(id, store.getOrCreateDeviceId())
        // A stored value in the enc:v1: form is not kept; a new pd_ id replaces it.
        put(PreferencesStore.Keys.DEVICE_ID, "enc:v1:abc")
        assertTrue(store.getOrCreateDeviceId().startsWith("pd_"))
    }

    @Test
    fun favouritesToggleAndACorruptValueReadsEmpty() = runBlocking {
        store.toggleFavorite(5)
        store.toggleFavorite(2)
        // Toggling adds a missing id and removes a present one. The list reads back in ascending
        // order, not insertion order.
        assertEquals(listOf(2, 5), store.favoritesFlow.first())
        store.toggleFavorite(5)
        assertEquals(listOf(2), store.favoritesFlow.first())
        // Unparsable JSON reads as an empty list rather than an error.
        put(PreferencesStore.Keys.FAVORITES, "{not json")
        assertEquals(emptyList<Int>(), store.favoritesFlow.first())
    }

    @Test
    fun settingsReadTheirDefaultsAndAnUnknownProtocolFallsBack() = runBlocking {
        // Defaults with nothing stored: SMART, kill switch off, DNS blocking on.
        assertEquals(Protocol.SMART, store.protocolFlow.first())
        assertFalse(store.killSwitchFlow.first())
        assertTrue(store.dnsBlockFlow.first())
        store.setProtocol(Protocol.TCP)
        assertEquals(Protocol.TCP, store.protocolFlow.first())
        // A name that is not a Protocol value reads back as SMART.
        put(PreferencesStore.Keys.PROTOCOL, "WIREGUARD")
        assertEquals(Protocol.SMART, store.protocolFlow.first())
    }

    @Test
    fun onlyAnActiveUnexpiredSavedProStateCounts() = runBlocking {
        val future = Instant.now().plusSeconds(86_400).toString()
        store.saveProState(ProState(active = true, plan = "yearly", expiresAt = future))
        assertEquals("yearly", store.proStateFlow.first().plan)
        // Each of these overwrites the saved state and reads back as the empty ProState: inactive,
        // already expired, or an expiry that is not a timestamp.
        for (state in listOf(ProState(active = false, expiresAt = future), ProState(active = true, expiresAt = "2020-01-01T00:00:00Z"), ProState(active = true, expiresAt = "soon"))) {
            store.saveProState(state)
            assertEquals(ProState(), store.proStateFlow.first())
        }
    }

    @Test
    fun speedHistoryIsNewestFirstAndKeepsFive() = runBlocking {
        // Six results with at values 0 to 5. Only the newest five are kept, newest first, so at 0
        // is dropped.
        repeat(6) { store.addSpeedResult(SpeedResult(10, 1, 50.0, 20.0, at = it.toLong(), `protected` = false)) }
        assertEquals(listOf(5L, 4L, 3L, 2L, 1L), store.speedHistoryFlow.first().map { it.at })
    }
}

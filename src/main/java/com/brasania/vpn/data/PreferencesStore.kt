/*
 * Keeps the app's settings and saved state in one Preferences DataStore shared through the Context
 * extension. Reads come out as flows mapped from the store's data or as one-shot suspend reads of
 * its first snapshot, and each write is a suspend edit that runs as one atomic update. Structured
 * values are kept as JSON strings through the shared json instance, and where this class decodes
 * them itself a bad value reads as empty or null instead of throwing.
 */
package com.brasania.vpn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brasania.vpn.model.ActiveVpnSession
import com.brasania.vpn.model.ProState
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.model.SpeedResult
import com.brasania.vpn.model.Target
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.SecureRandom

/** The app's one preferences file, shared by every PreferencesStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pasha_prefs")

class PreferencesStore(private val context: Context) {
    // Ignoring unknown keys lets JSON saved with fields the current model lacks still decode
    // instead of failing.
    internal val json = Json { ignoreUnknownKeys = true }

    // These strings are the names on disk, so renaming a key leaves the old stored value unread.
    internal object Keys {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val PROTOCOL = stringPreferencesKey("protocol")
        val KILL_SWITCH = booleanPreferencesKey("kill_switch")
        val DNS_BLOCK = booleanPreferencesKey("dns_block")
        val TARGET = stringPreferencesKey("target")
        val FAVORITES = stringPreferencesKey("favorites")
        val PRO_STATE = stringPreferencesKey("pro_state")
        val SPEED_HISTORY = stringPreferencesKey("speed_history")
        val DISMISSED_UPDATE = stringPreferencesKey("dismissed_update")
        val ACTIVE_SESSION = stringPreferencesKey("active_session")
    }

    // A usable stored id is returned as is; otherwise the new id is "pd_" plus 24 lowercase hex
    // characters, two per random byte.
    suspend fun getOrCreateDeviceId(): String {
        val existing = context.dataStore.data.first()[Keys.DEVICE_ID]
        // Blank ids and ids stored with the "enc:v1:" prefix are replaced with a fresh one
        if (!existing.isNullOrBlank() && !existing.startsWith("enc:v1:")) return existing
        // Each byte formats as two hex digits even when negative, so a byte of -1 gives "ff" and
        // 0x0a gives "0a".
        val random = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val newId = "pd_" + random.joinToString("") { "%02x".format(it) }
        // The check is made again inside the edit, so concurrent first calls keep one id.
        var id = newId
        // Setting id inside the edit block is how the value actually kept in the store is passed
        // back to the caller.
        context.dataStore.edit { prefs ->
            val stored = prefs[Keys.DEVICE_ID]
            if (!stored.isNullOrBlank() && !stored.startsWith("enc:v1:")) id = stored else prefs[Keys.DEVICE_ID] = newId
        }
        return id
    }

    val protocolFlow: Flow<Protocol> = PreferencesStoreProtocolFlow(context.dataStore.data, this)

    // Kill switch counts as off until it is set.
    val killSwitchFlow = context.dataStore.data.map { prefs -> prefs[Keys.KILL_SWITCH] ?: false }
    // DNS blocking counts as on until it is set.
    val dnsBlockFlow = context.dataStore.data.map { prefs -> prefs[Keys.DNS_BLOCK] ?: true }

    val targetFlow: Flow<Target> = PreferencesStoreTargetFlow(context.dataStore.data, this)

    // A missing key gives an empty list, and text that fails to decode also gives an empty list
    // instead of an error.
    val favoritesFlow =
        context.dataStore.data.map { prefs ->
            val text = prefs[Keys.FAVORITES] ?: return@map emptyList()
            runCatching {
                json.decodeFromString<List<Int>>(text)
            }.getOrDefault(emptyList())
        }

    /**
     * An inactive or expired saved state, or one that can't be decoded, reads as not Pro.
     */
    val proStateFlow: Flow<ProState> = ProStateFlow(context.dataStore.data, this)

    // As with favorites, a missing or undecodable history gives an empty list.
    val speedHistoryFlow =
        context.dataStore.data.map { prefs ->
            prefs[Keys.SPEED_HISTORY]?.let { s -> runCatching { json.decodeFromString<List<SpeedResult>>(s) }.getOrDefault(emptyList()) }
                ?: emptyList()
        }

    suspend fun setProtocol(protocol: Protocol) {
        context.dataStore.edit { it[Keys.PROTOCOL] = protocol.name }
    }

    suspend fun setKillSwitch(enabled: Boolean) {
        context.dataStore.edit { it[Keys.KILL_SWITCH] = enabled }
    }

    suspend fun setDnsBlock(enabled: Boolean) {
        context.dataStore.edit { it[Keys.DNS_BLOCK] = enabled }
    }

    suspend fun setTarget(target: Target) {
        context.dataStore.edit { it[Keys.TARGET] = json.encodeToString(target) }
    }

    // Read, change and write all happen inside one edit, so concurrent toggles don't lose updates;
    // for [3, 7], toggling 5 gives [3, 5, 7] and toggling 3 gives [7].
    suspend fun toggleFavorite(id: Int) {
        context.dataStore.edit { prefs ->
            val current = prefs[Keys.FAVORITES]?.let { runCatching { json.decodeFromString<List<Int>>(it) }.getOrNull() ?: emptyList() } ?: emptyList()
            val next = if (current.contains(id)) current - id else current + id
            // Removing duplicates and sorting keeps the stored list in one order whatever the
            // order of toggles.
            prefs[Keys.FAVORITES] = json.encodeToString(next.distinct().sorted())
        }
    }

    suspend fun saveProState(state: ProState) {
        context.dataStore.edit { it[Keys.PRO_STATE] = json.encodeToString(state) }
    }

    suspend fun addSpeedResult(result: SpeedResult) {
        // applySpeedResult gets the mutable prefs inside the same edit, so its changes are saved
        // atomically with this call.
        context.dataStore.edit { prefs -> applySpeedResult(prefs, result, this) }
    }

    // Null means no update tag has been dismissed yet.
    suspend fun getDismissedUpdateTag(): String? = context.dataStore.data.first()[Keys.DISMISSED_UPDATE]

    suspend fun setDismissedUpdateTag(tag: String) {
        context.dataStore.edit { it[Keys.DISMISSED_UPDATE] = tag }
    }

    /**
     * Persists the active VPN session snapshot.
     */
    suspend fun saveActiveSession(session: ActiveVpnSession?) {
        context.dataStore.edit { prefs ->
            if (session == null) {
                // Removing the key instead of storing JSON null makes getActiveSession return null
                // without trying to decode.
                prefs.remove(Keys.ACTIVE_SESSION)
            } else {
                prefs[Keys.ACTIVE_SESSION] = json.encodeToString(session)
            }
        }
    }

    /**
     * Returns the persisted active session, or null if none is saved or it can't be decoded.
     */
    suspend fun getActiveSession(): ActiveVpnSession? {
        // Reads one snapshot and doesn't watch for later changes.
        val raw = context.dataStore.data.first()[Keys.ACTIVE_SESSION] ?: return null
        return runCatching { json.decodeFromString<ActiveVpnSession>(raw) }.getOrNull()
    }
}

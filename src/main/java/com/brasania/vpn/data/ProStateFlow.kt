/*
 * Maps each upstream preferences snapshot to a ProState decoded from the PRO_STATE JSON. It emits
 * a default ProState when the key is missing, undecodable or not currently valid. The clock is
 * read only when upstream emits.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import com.brasania.vpn.model.ProState
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Mapping to [ProState]; corrupt JSON degrades to not-Pro. */
internal class ProStateFlow(
    private val upstream: Flow<Preferences>,
    private val store: PreferencesStore,
) : Flow<ProState> {
    override suspend fun collect(collector: FlowCollector<ProState>) {
        upstream.collect { prefs ->
            collector.emit(
                prefs[PreferencesStore.Keys.PRO_STATE]
                    ?.let { runCatching { store.json.decodeFromString(ProState.serializer(), it) }.getOrNull() }
                    ?.let { pro ->
                        // Inactive, expired or unparseable expiry all count as not Pro.
                        val expiresAt = pro.expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
                        // With no expiry, isAfter is never called and the null result fails the !=
                        // true check, so a missing expiry means not Pro; an expiry equal to now
                        // also fails.
                        if (!pro.active || expiresAt?.isAfter(Instant.now()) != true) {
                            ProState()
                        } else {
                            pro
                        }
                    }
                    ?: ProState(),
            )
        }
    }
}

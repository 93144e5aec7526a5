/*
 * Maps each upstream preferences snapshot to the speed-test history decoded from the SPEED_HISTORY
 * JSON, emitting once per snapshot.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import com.brasania.vpn.model.SpeedResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Malformed JSON degrades to empty history. */
private class SpeedHistoryFlow(
    private val upstream: Flow<Preferences>,
    private val store: PreferencesStore,
) : Flow<List<SpeedResult>> {
    override suspend fun collect(collector: FlowCollector<List<SpeedResult>>) {
        // Collection lasts as long as upstream does. A missing key and a decoding failure both
        // emit an empty list, so collectors cannot tell them apart.
        upstream.collect { prefs ->
            collector.emit(
                prefs[PreferencesStore.Keys.SPEED_HISTORY]
                    ?.let { runCatching { store.json.decodeFromString<List<SpeedResult>>(it) }.getOrNull() }
                    ?: emptyList(),
            )
        }
    }
}

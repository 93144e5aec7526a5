/*
 * Resolves each preferences snapshot to the stored Target, decoding its JSON with the store's Json
 * instance.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import com.brasania.vpn.model.Target
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStoreTargetCollector(private val collector: FlowCollector<Target>, private val store: PreferencesStore) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[PreferencesStore.Keys.TARGET]
        // Both a missing key and undecodable text end in Target.Smart, so one value is emitted per
        // snapshot.
        val target = if (stored != null) {
            runCatching { store.json.decodeFromString(Target.serializer(), stored) }.getOrNull() ?: Target.Smart
        } else {
            Target.Smart
        }
        collector.emit(target)
    }
}

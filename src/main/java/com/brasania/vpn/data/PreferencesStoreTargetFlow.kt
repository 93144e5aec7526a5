package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import com.brasania.vpn.model.Target
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The user's stored destination, falling back to Smart mode when absent/corrupt. */
class PreferencesStoreTargetFlow(private val flow: Flow<Preferences>, private val store: PreferencesStore) : Flow<Target> {
    override suspend fun collect(collector: FlowCollector<Target>) {
        // store supplies the Json used to decode; emits for every snapshot, not only target
        // changes.
        flow.collect(PreferencesStoreTargetCollector(collector, store))
    }
}

/*
 * Adapts the preferences flow into a flow of favourite id lists; each collection wraps the
 * downstream collector with one that decodes every snapshot.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Favourite target ids; empty when absent/corrupt. */
class PreferencesStoreFavoritesFlow(private val flow: Flow<Preferences>, private val store: PreferencesStore) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        flow.collect(PreferencesStoreFavoritesCollector(collector, store))
    }
}

/*
 * Turns a flow of preferences into a flow of protocols by collecting the source through
 * PreferencesStoreProtocolCollector, so each upstream snapshot yields one protocol emission.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import com.brasania.vpn.model.Protocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStoreProtocolFlow(
    private val source: Flow<Preferences>,
    private val store: PreferencesStore,
) : Flow<Protocol> {
    override suspend fun collect(collector: FlowCollector<Protocol>) {
        source.collect(PreferencesStoreProtocolCollector(collector, store))
    }
}

/*
 * Turns each preferences snapshot into the stored protocol and passes it on to the wrapped
 * collector.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import com.brasania.vpn.model.Protocol
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStoreProtocolCollector(
    private val collector: FlowCollector<Protocol>,
    private val store: PreferencesStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key, or a name that matches no Protocol constant, falls back to SMART.
        val proto =
            value[PreferencesStore.Keys.PROTOCOL]
                ?.let { runCatching { Protocol.valueOf(it) }.getOrNull() }
                ?: Protocol.SMART
        collector.emit(proto)
    }
}

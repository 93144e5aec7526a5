/*
 * Adapts a preferences snapshot into the DNS block flag, emitting true whenever the key is unset.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStoreDnsBlockCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesStore.Keys.DNS_BLOCK] ?: true)
    }
}

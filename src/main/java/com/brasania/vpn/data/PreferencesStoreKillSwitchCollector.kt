package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStoreKillSwitchCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so the switch starts off.
        collector.emit(value[PreferencesStore.Keys.KILL_SWITCH] ?: false)
    }
}

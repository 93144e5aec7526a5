/*
 * Each collection passes every upstream preferences snapshot through the kill-switch collector,
 * which emits the flag and reads a missing key as false.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Kill-switch preference; defaults to off. */
class PreferencesStoreKillSwitchFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(PreferencesStoreKillSwitchCollector(collector))
    }
}

/*
 * Exposes a preferences flow as a Boolean flow: each upstream snapshot is handed to the DNS block
 * collector, which emits one value.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** DNS blocklist preference; defaults to on. */
class PreferencesStoreDnsBlockFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(PreferencesStoreDnsBlockCollector(collector))
    }
}

/*
 * Stores the protocol by its enum name, which PreferencesStoreProtocolCollector parses back with
 * valueOf.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences
import com.brasania.vpn.model.Protocol

suspend fun applyProtocol(
    prefs: MutablePreferences,
    protocol: Protocol,
) {
    prefs[PreferencesStore.Keys.PROTOCOL] = protocol.name
}

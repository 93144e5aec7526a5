/*
 * Stores the DNS block flag in the preferences, replacing the previous value.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyDnsBlock(
    prefs: MutablePreferences,
    enabled: Boolean,
) {
    prefs[PreferencesStore.Keys.DNS_BLOCK] = enabled
}

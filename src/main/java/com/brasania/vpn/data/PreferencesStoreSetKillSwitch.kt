/*
 * Stores the kill switch flag in the preferences, replacing the previous value.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyKillSwitch(
    prefs: MutablePreferences,
    enabled: Boolean,
) {
    prefs[PreferencesStore.Keys.KILL_SWITCH] = enabled
}

/*
 * Writes the given device ID into the preferences, replacing any earlier value.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun putDeviceId(
    prefs: MutablePreferences,
    deviceId: String,
) {
    prefs[PreferencesStore.Keys.DEVICE_ID] = deviceId
}

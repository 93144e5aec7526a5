/*
 * Records the given update tag as dismissed, overwriting any earlier tag.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun applyDismissedUpdateTag(
    prefs: MutablePreferences,
    tag: String,
) {
    prefs[PreferencesStore.Keys.DISMISSED_UPDATE] = tag
}

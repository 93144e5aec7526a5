/*
 * Writes the active VPN session as JSON into the preferences, or clears it.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences
import com.brasania.vpn.model.ActiveVpnSession

suspend fun saveActiveSession(
    prefs: MutablePreferences,
    session: ActiveVpnSession?,
    store: PreferencesStore,
) {
    // A null session removes the key entirely rather than storing an encoded null.
    if (session == null) {
        prefs.remove(PreferencesStore.Keys.ACTIVE_SESSION)
    } else {
        prefs[PreferencesStore.Keys.ACTIVE_SESSION] =
            store.json.encodeToString(ActiveVpnSession.serializer(), session)
    }
}

/*
 * Toggles one id in the JSON favorites list during a preferences edit; a missing or undecodable
 * value counts as an empty list.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/** Order-preserving on add, stable on remove. */
private class FavoriteToggle(
    private val id: Int,
    private val store: PreferencesStore,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        val current = prefs[PreferencesStore.Keys.FAVORITES]
            ?.let { runCatching { store.json.decodeFromString<List<Int>>(it) }.getOrNull() }
            ?: emptyList()
        // Toggling 3 turns [1, 3] into [1] and [1] into [3, 1].
        val updated = if (id in current) current.filter { it != id } else listOf(id) + current
        prefs[PreferencesStore.Keys.FAVORITES] = store.json.encodeToString(updated)
    }
}

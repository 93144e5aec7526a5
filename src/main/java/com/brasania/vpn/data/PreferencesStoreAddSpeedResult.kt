/*
 * Prepends a speed result to the JSON history stored in the preferences and keeps only the newest
 * entries.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.MutablePreferences
import com.brasania.vpn.model.SpeedResult

suspend fun applySpeedResult(
    prefs: MutablePreferences,
    result: SpeedResult,
    store: PreferencesStore,
) {
    val current = prefs[PreferencesStore.Keys.SPEED_HISTORY]?.let {
        // Stored history that cannot be decoded is treated as an empty list instead of throwing.
        runCatching { store.json.decodeFromString<List<SpeedResult>>(it) }.getOrDefault(emptyList())
    } ?: emptyList()
    // With five stored entries, the new result goes first and the oldest entry is dropped.
    val updated = (listOf(result) + current).take(MAX_SPEED_HISTORY_ITEMS)
    prefs[PreferencesStore.Keys.SPEED_HISTORY] = store.json.encodeToString(updated)
}

private const val MAX_SPEED_HISTORY_ITEMS = 5

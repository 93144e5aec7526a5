/*
 * Decodes each preferences snapshot's favourites entry, a JSON integer array, into a list of ids.
 */
package com.brasania.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class PreferencesStoreFavoritesCollector(
    private val collector: FlowCollector<List<Int>>,
    private val store: PreferencesStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[PreferencesStore.Keys.FAVORITES]
        val favorites = stored?.let {
            // Undecodable text becomes null, so corrupt data falls back to an empty list instead
            // of throwing; for example "[3,7]" gives [3, 7].
            runCatching { store.json.decodeFromString(ListSerializer(Int.serializer()), it) }.getOrNull()
        } ?: emptyList()
        collector.emit(favorites)
    }
}

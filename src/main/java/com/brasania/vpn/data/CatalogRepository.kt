/*
 * Loads the server catalog from two bundled JSON assets off the main thread and keeps the merged
 * result in memory. Only the public catalog is required; fleet entries just override slug and
 * rawName of servers they match.
 */
package com.brasania.vpn.data

import android.content.Context
import com.brasania.vpn.model.CatalogFile
import com.brasania.vpn.model.CatalogPayload
import com.brasania.vpn.model.LatestFleetCatalogFile
import com.brasania.vpn.model.LatestFleetServerEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class CatalogRepository(private val context: Context) {
    /**
     * Unknown keys in the assets are skipped instead of failing decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var cached: CatalogPayload? = null

    suspend fun loadCatalog(): CatalogPayload = withContext(Dispatchers.IO) {
        // Later calls return the first built payload without rereading assets.
        cached?.let { return@withContext it }
        val publicText = context.assets.open("pasha_catalog_public.json")
            .bufferedReader()
            .use { it.readText() }
        val publicCatalog = json.decodeFromString(CatalogFile.serializer(), publicText)

        // The fleet file is optional; any read or parse failure falls back to no entries.
        val fleetLatest: List<LatestFleetServerEntry> = runCatching {
            val payloadText = context.assets.open("pasha_servers_latest.json")
                .bufferedReader()
                .use { it.readText() }
            val payload = json.decodeFromString(LatestFleetCatalogFile.serializer(), payloadText)
            payload.servers
        }.getOrElse { emptyList() }

        // Fleet entries are matched by position, using the server id as the index.
        val mergedServers = publicCatalog.servers.map { server ->
            val fleetServer = fleetLatest.getOrNull(server.id)
            if (fleetServer == null) {
                server
            } else {
                server.copy(
                    slug = fleetServer.slug,
                    rawName = fleetServer.name
                )
            }
        }

        val payload = CatalogPayload(
            mergedServers,
            mergedServers.size,
            mergedServers.map { it.country }.toSet().size
        )
        cached = payload
        payload
    }
}

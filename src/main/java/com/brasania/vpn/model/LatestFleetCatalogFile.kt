package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/** The fleet file (pasha_servers_latest.json): entry i belongs to the catalog server with id i. */
@Serializable
data class LatestFleetCatalogFile(val servers: List<LatestFleetServerEntry>)

package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/** One fleet server: the slug its profile is fetched by and its raw fleet name. */
@Serializable
data class LatestFleetServerEntry(val slug: String, val name: String)

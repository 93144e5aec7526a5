package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/** One server entry; `slug` and `rawName` are optional and default to empty. */
@Serializable
data class CatalogServer(
    val id: Int,
    val name: String,
    val city: String,
    val label: String,
    val seq: Int,
    val country: String,
    val cc: String,
    val priority: Int,
    val tier: Tier,
    val tcp: Boolean,
    val udp: Boolean,
    val slug: String = "",
    val rawName: String = "",
)

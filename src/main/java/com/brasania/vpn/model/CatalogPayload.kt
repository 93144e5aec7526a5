/*
 * Plain holder pairing a catalog server list with separate total and countries counts, not marked
 * serializable.
 */
package com.brasania.vpn.model

data class CatalogPayload(
    val servers: List<CatalogServer>,
    val total: Int,
    val countries: Int,
)

/*
 * Serializable wrapper whose single servers list maps to a servers key in encoded form.
 */
package com.brasania.vpn.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogFile(
    val servers: List<CatalogServer>,
)

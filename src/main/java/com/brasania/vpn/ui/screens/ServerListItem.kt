/*
 * Row models for a server list, each with an identity key and a fixed contentType per subtype.
 */
package com.brasania.vpn.ui.screens

import androidx.compose.runtime.Stable

import com.brasania.vpn.model.CatalogServer

@Stable
internal sealed interface ServerListItem {
    val key: String
    /**
     * Fixed per subtype as "server_row" or "expand_country", so every row of one kind shares one
     * value.
     */
    val contentType: String

    data class ServerRow(override val key: String, val server: CatalogServer) : ServerListItem {
        override val contentType: String = "server_row"
    }

    /**
     * Row for a country that carries both its totalCount and a hiddenCount.
     */
    data class ExpandCountryRow(
        override val key: String,
        val country: String,
        val totalCount: Int,
        val hiddenCount: Int,
    ) : ServerListItem {
        override val contentType: String = "expand_country"
    }
}

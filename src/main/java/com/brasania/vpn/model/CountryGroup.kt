/*
 * Pairs one country's name and code with a list of catalog servers.
 */
package com.brasania.vpn.model

data class CountryGroup(val country: String, val cc: String, val servers: List<CatalogServer>)

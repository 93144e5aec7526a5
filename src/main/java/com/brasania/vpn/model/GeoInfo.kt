/*
 * Holds an IP address with its location; only region defaults to empty.
 */
package com.brasania.vpn.model

data class GeoInfo(
    val ip: String,
    val city: String,
    val region: String = "",
    val country: String,
    val countryCode: String,
)

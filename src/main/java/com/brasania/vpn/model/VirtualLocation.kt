package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/**
 * «Виртуальная» локация туннеля: публичный IP (null, если не определён),
 * город, страна и код страны.
 */
@Serializable
data class VirtualLocation(
    val ip: String?, val city: String, val country: String, val countryCode: String,
)

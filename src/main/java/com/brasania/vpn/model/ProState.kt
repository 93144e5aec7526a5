package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/** Pro (entitlement) state. */
@Serializable
data class ProState(
    val active: Boolean = false,
    val plan: String? = null,
    val expiresAt: String? = null,
    val checkedAt: String? = null,
    val devicesUsed: Int? = null,
    val maxDevices: Int? = null,
)

package com.brasania.vpn

import kotlinx.serialization.Serializable

/**
 * Serializable so the object can serve as a type-safe navigation route.
 */
@Serializable
data object AboutRoute

/*
 * Two plan tiers, encoded by their lowercase serial names instead of constant names.
 */
package com.brasania.vpn.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Service plan tier. */
@Serializable
enum class Tier {
    @SerialName("free")
    FREE,

    @SerialName("pro")
    PRO,
}

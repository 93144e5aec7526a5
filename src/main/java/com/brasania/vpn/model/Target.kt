package com.brasania.vpn.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connection target, serialized polymorphically under the serial names
 * "smart", "country", "server" and "random".
 */
@Serializable
sealed interface Target {
    @Serializable
    @SerialName("smart")
    data object Smart : Target

    /**
     * Stored or sent targets decode by these serial names, so renaming a Kotlin class is harmless
     * but changing a name breaks decoding.
     */
    @Serializable
    @SerialName("country")
    data class Country(val country: String) : Target

    @Serializable
    @SerialName("server")
    data class Server(val id: Int) : Target

    @Serializable
    @SerialName("random")
    data object Random : Target
}

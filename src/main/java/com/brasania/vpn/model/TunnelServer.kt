package com.brasania.vpn.model

import kotlinx.serialization.Serializable

/**
 * Один сервер в каталоге.
 * @param id numeric id сервера. null = id неизвестен.
 * @param name короткое отображаемое имя.
 * @param country полное имя страны.
 * @param cc код страны.
 * @param tier по какому тиру виден сервер.
 */
@Serializable
data class TunnelServer(
    val id: Int?,
    val name: String,
    val country: String,
    val cc: String,
    val tier: Tier,
    /** URL-slug сервера. Пусто по умолчанию. */
    val slug: String = "",
    /** Полное имя сервера. Пусто по умолчанию. */
    val rawName: String = "",
)

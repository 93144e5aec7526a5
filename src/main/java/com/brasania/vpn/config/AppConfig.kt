package com.brasania.vpn.config

import java.net.URLEncoder

/**
 * Central app configuration.
 */
object AppConfig {

    /** Display name of the app. */
    const val APP_NAME = "PASHA VPN"

    /** App version string. */
    const val APP_VERSION = "1.0.0"

    /** Latest-release endpoint used for update checks. */
    const val UPDATE_CHECK_URL = "https://api.github.com/repos/example-user/example-app/releases/latest"

    /** Backend root (no trailing slash). */
    const val BACKEND_URL = "https://pro-backend.example"

    /** Pro backend API root (no trailing slash). */
    const val PRO_API_BASE = "$BACKEND_URL/api/public"

    /** Re-verify a stored Pro code after this many ms. */
    const val PRO_RECHECK_MS = 24L * 60 * 60 * 1000

    /** User-Agent for fleet requests. */
    const val FLEET_USER_AGENT = "Mozilla/5.0"

    private val FLEET_NODE_A = intArrayOf(
        50, 46, 46, 42, 41, 96, 117, 117, 41, 51, 46, 63, 110, 104, 116, 55, 53, 56, 51, 54, 63, 48, 47, 55, 42, 41, 116, 53, 40, 61, 117, 59, 42, 51, 117,
    )
    private val FLEET_NODE_B = intArrayOf(
        50, 46, 46, 42, 41, 96, 117, 117, 41, 51, 46, 63, 110, 99, 116, 55, 53, 56, 51, 54, 63, 48, 47, 55, 42, 41, 116, 53, 40, 61, 117, 59, 42, 51, 117,
    )

    /**
     * Each value is XORed with 0x5A to give one char, so the output length equals the array
     * length.
     */
    private fun decodeNode(encoded: IntArray): String = String(CharArray(encoded.size) { i -> (encoded[i] xor 0x5A).toChar() })

    /**
     * Order is fixed as A then B, and both are decoded again on every call.
     */
    fun fleetBaseUrls(): List<String> = listOf(decodeNode(FLEET_NODE_A), decodeNode(FLEET_NODE_B))

    object Links {
        const val WEBSITE = "https://app-site.example/"
        const val WEBSITE_DISPLAY = "app-site.example"
        const val WHATSAPP_CHANNEL = "https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID"

        /** International format. */
        const val WHATSAPP_NUMBER = "+15550100123"

        /** Direct WhatsApp chat link (no pre-filled text). */
        const val WHATSAPP_CHAT = "https://wa.me/15550100123"

        /** Pre-filled message asking for a Pro activation code (reuses existing WhatsApp number). */
        fun whatsappProCodeUrl(deviceId: String?): String {
            // Drops a leading "pd_" and keeps at most 8 chars, so "pd_abcdef123456" becomes
            // "abcdef12". A null id gives "", and the Device ID line is then omitted.
            val short = deviceId?.removePrefix("pd_")?.take(8).orEmpty()
            val idLine = if (short.isNotBlank()) "\nDevice ID: $short" else ""
            val message =
                "Assalam-o-Alaikum! I need a PASHA VPN Pro code. Please share the monthly and yearly plan details and pricing.$idLine"
            // URLEncoder applies form encoding, so spaces become "+" and the newline becomes "%0A"
            // in the query.
            return "$WHATSAPP_CHAT?text=" + URLEncoder.encode(message, "UTF-8")
        }

        /** Pre-filled message for an active Pro customer asking for support / extension. */
        fun whatsappProSupportUrl(planName: String, deviceId: String?): String {
            // Shortens the id the same way as whatsappProCodeUrl. A null or blank result drops the
            // Device ID part.
            val short = deviceId?.removePrefix("pd_")?.take(8).orEmpty()
            val idPart = if (short.isNotBlank()) " (Device ID: $short)" else ""
            val message =
                "Assalam-o-Alaikum! My PASHA VPN Pro ($planName plan)$idPart is active. I need help / want to extend or upgrade my Pro plan."
            return "$WHATSAPP_CHAT?text=" + URLEncoder.encode(message, "UTF-8")
        }

        const val FACEBOOK = "https://www.facebook.com/example.author"
        const val AUTHOR = "Example Author"
    }
}

/*
 * Normalizes and checks promo codes before redemption, and maps reply keys and plan ids to
 * user-facing text.
 */
package com.brasania.vpn.domain

import java.util.Locale

/** Promo-code rules + UI copy. */
object ProCore {

    /**
     * Accepts 4 to 40 uppercase letters, digits or hyphens, with no leading hyphen. Run
     * normalizeCode first, since lowercase input never matches.
     */
    private val CODE_REGEX = Regex("^[A-Z0-9][A-Z0-9-]{3,39}$")

    fun normalizeCode(input: String): String =
        input.uppercase().replace(Regex("\\s+"), "")

    fun isWellFormedCode(code: String): Boolean = CODE_REGEX.matches(code)

    val REDEEM_MESSAGES: Map<String, String> = mapOf(
        "invalid_code" to "That code isn't valid. Check it and try again.",
        "revoked" to "This code has been disabled.",
        "expired" to "This code has expired.",
        "max_devices" to "This code is already active on the maximum number of devices.",
        "paused" to "This offer is closed for new users.",
        "rate_limited" to "Too many attempts. Please wait a while and try again.",
        "bad_request" to "Enter a valid code.",
    )

    val PLAN_LABELS: Map<String, String> = mapOf(
        "monthly" to "Monthly",
        "yearly" to "Yearly",
        "lifetime" to "Lifetime",
        "promo" to "Free launch",
    )

    /**
     * A null or unknown plan falls back to "Pro".
     */
    fun planDisplayName(plan: String?): String = PLAN_LABELS[plan ?: ""] ?: "Pro"
}

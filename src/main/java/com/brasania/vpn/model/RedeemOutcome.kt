package com.brasania.vpn.model

/** Outcome of a redeem attempt (success carries a [ProState], failure carries an error code). */
sealed interface RedeemOutcome {
    /**
     * Sealed, so a when over Success and Error needs no else branch.
     */
    data class Success(val state: ProState) : RedeemOutcome
    data class Error(val code: String, val message: String) : RedeemOutcome
}

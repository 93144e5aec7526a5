/*
 * Runs one redemption with an already normalized code and writes the result into the caller's
 * Compose form and code state.
 */
package com.brasania.vpn.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.vpn.model.RedeemOutcome

import kotlinx.coroutines.delay

internal suspend fun redeemCode(
    onRedeem: suspend (String) -> RedeemOutcome,
    normalized: String,
    onSuccessDone: () -> Unit,
    formState: MutableState<FormState>,
    code: MutableState<String>,
) {
    when (val outcome = onRedeem(normalized)) {
        is RedeemOutcome.Success -> {
            formState.value = FormState.Success
            // The code is cleared only on success, so after an Error the typed input stays in
            // place.
            code.value = ""
            // Keep the success state visible briefly before finishing.
            delay(1200L)
            // Runs only after the delay, so cancelling the calling coroutine during the wait skips
            // it.
            onSuccessDone()
        }
        is RedeemOutcome.Error -> formState.value = FormState.Error(outcome.message)
    }
}

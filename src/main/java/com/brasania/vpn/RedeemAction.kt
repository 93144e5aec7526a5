/*
 * Adapts VpnViewModel.redeem into a suspend (String) -> RedeemOutcome and returns its outcome for
 * the given code.
 */
package com.brasania.vpn

import com.brasania.vpn.model.RedeemOutcome
import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class RedeemAction(private val viewModel: VpnViewModel) : suspend (String) -> RedeemOutcome {
    override suspend fun invoke(code: String) = viewModel.redeem(code)
}

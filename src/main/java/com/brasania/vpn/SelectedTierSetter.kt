/*
 * Adapts VpnViewModel.setSelectedTier into a (TierFilter) -> Unit, forwarding each chosen filter
 * unchanged.
 */
package com.brasania.vpn

import com.brasania.vpn.model.TierFilter
import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class SelectedTierSetter(private val viewModel: VpnViewModel) : (TierFilter) -> Unit {
    override fun invoke(tier: TierFilter) = viewModel.setSelectedTier(tier)
}

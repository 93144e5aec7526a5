/*
 * Adapts VpnViewModel.setSelectedRegion into a (Region) -> Unit, forwarding each chosen region
 * unchanged.
 */
package com.brasania.vpn

import com.brasania.vpn.model.Region
import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class SelectedRegionSetter(private val viewModel: VpnViewModel) : (Region) -> Unit {
    override fun invoke(region: Region) = viewModel.setSelectedRegion(region)
}

/*
 * Adapts VpnViewModel.setSelectedCountry into a (String?) -> Unit and forwards null as-is.
 */
package com.brasania.vpn

import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class SelectedCountrySetter(private val viewModel: VpnViewModel) : (String?) -> Unit {
    override fun invoke(country: String?) = viewModel.setSelectedCountry(country)
}

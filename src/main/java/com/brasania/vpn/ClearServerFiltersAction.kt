/*
 * Adapts VpnViewModel.clearServerFilters into a () -> Unit function object.
 */
package com.brasania.vpn

import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class ClearServerFiltersAction(private val viewModel: VpnViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearServerFilters()
}

/*
 * Adapts VpnViewModel.setSearchQuery into a (String) -> Unit, forwarding each query unchanged.
 */
package com.brasania.vpn

import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class SearchQuerySetter(private val viewModel: VpnViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setSearchQuery(query)
}

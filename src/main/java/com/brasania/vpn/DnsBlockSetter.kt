/*
 * Adapts VpnViewModel.setDnsBlock into a (Boolean) -> Unit, passing the flag unchanged.
 */
package com.brasania.vpn

import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class DnsBlockSetter(private val viewModel: VpnViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setDnsBlock(enabled)
}

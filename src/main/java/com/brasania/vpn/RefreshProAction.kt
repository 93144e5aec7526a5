/*
 * Adapts VpnViewModel.refreshPro into a () -> Unit function object.
 */
package com.brasania.vpn

import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class RefreshProAction(private val viewModel: VpnViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshPro()
}

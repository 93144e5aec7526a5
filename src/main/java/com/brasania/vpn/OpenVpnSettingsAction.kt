/*
 * Adapts VpnViewModel.openAndroidVpnSettings into a () -> Unit function object.
 */
package com.brasania.vpn

import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class OpenVpnSettingsAction(private val viewModel: VpnViewModel) : () -> Unit {
    override fun invoke() = viewModel.openAndroidVpnSettings()
}

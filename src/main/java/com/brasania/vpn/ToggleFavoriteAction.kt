/*
 * Adapts VpnViewModel.toggleFavorite into an (Int) -> Unit, passing the id unchanged.
 */
package com.brasania.vpn

import com.brasania.vpn.ui.viewmodel.VpnViewModel

internal class ToggleFavoriteAction(private val viewModel: VpnViewModel) : (Int) -> Unit {
    override fun invoke(id: Int) = viewModel.toggleFavorite(id)
}

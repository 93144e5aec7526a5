/*
 * Pushes each emitted Target into the view model's UI state; update retries the copy on
 * contention, keeping fields other collectors set.
 */
package com.brasania.vpn.ui.viewmodel

import com.brasania.vpn.model.Target
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** FlowCollector that copies the emitted target onto [VpnUiState]. */
internal class TargetCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Target> {
    override suspend fun emit(value: Target) {
        viewModel._uiState.update { it.copy(target = value) }
    }
}

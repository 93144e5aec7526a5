package com.brasania.vpn.ui.viewmodel

import com.brasania.vpn.model.ProState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** FlowCollector that copies the emitted [ProState] onto [VpnUiState]. */
internal class ProStateCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<ProState> {
    /**
     * The ProState is stored in the field named pro, not elsewhere.
     */
    override suspend fun emit(value: ProState) {
        viewModel._uiState.update { it.copy(pro = value) }
    }
}

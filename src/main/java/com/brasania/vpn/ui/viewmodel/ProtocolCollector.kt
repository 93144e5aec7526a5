package com.brasania.vpn.ui.viewmodel

import com.brasania.vpn.model.Protocol
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * FlowCollector that copies the emitted protocol onto [VpnUiState],
 * leaving the rest of the state unchanged.
 */
internal class ProtocolCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Protocol> {
    /**
     * update may rerun this lambda on contention, so it must stay a side-effect-free copy.
     */
    override suspend fun emit(value: Protocol) {
        viewModel._uiState.update { it.copy(protocol = value) }
    }
}

package com.brasania.vpn.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** FlowCollector that copies the emitted flag onto [VpnUiState.hCaptchaEnabled]. */
internal class FlagCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Boolean> {
    /**
     * The copy runs against the current state, so parallel collectors don't clobber each other.
     */
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { it.copy(hCaptchaEnabled = value) }
    }
}

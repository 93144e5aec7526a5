/*
 * Feeds each Boolean from a collected flow into the view model's shared UI state with an atomic
 * update, so concurrent writes to other fields survive.
 */
package com.brasania.vpn.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** FlowCollector that copies the emitted flag onto [VpnUiState.boosterKeepAliveEnabled]. */
internal class EnabledFlagCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { it.copy(boosterKeepAliveEnabled = value) }
    }
}

package com.brasania.vpn.ui.viewmodel

import com.brasania.vpn.model.SpeedResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * FlowCollector that copies the emitted speed results onto [VpnUiState],
 * leaving the rest of the state unchanged.
 */
internal class SpeedResultsCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<List<SpeedResult>> {
    /**
     * An empty list replaces earlier results; nothing is merged with the results already held.
     */
    override suspend fun emit(value: List<SpeedResult>) {
        viewModel._uiState.update { it.copy(speedHistory = value) }
    }
}

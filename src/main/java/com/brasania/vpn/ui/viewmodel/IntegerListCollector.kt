package com.brasania.vpn.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** FlowCollector that copies the emitted id list onto [VpnUiState.happEncryptedHubIds]. */
internal class IntegerListCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<List<Int>> {
    /**
     * The list is stored as emitted; an empty list clears the earlier ids.
     */
    override suspend fun emit(value: List<Int>) {
        viewModel._uiState.update { it.copy(happEncryptedHubIds = value) }
    }
}

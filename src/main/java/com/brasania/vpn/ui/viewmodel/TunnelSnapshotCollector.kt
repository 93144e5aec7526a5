/*
 * Turns each tunnel snapshot into a UI-state change in three cases: every CONNECTED snapshot
 * refreshes telemetry, DISCONNECTED to CONNECTING shows progress, and CONNECTED to DISCONNECTED
 * clears the session; other snapshots change nothing. On connect and disconnect it also drives the
 * view model's ping loop, saved session, location refresh and events.
 */
package com.brasania.vpn.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.brasania.vpn.model.Telemetry
import com.brasania.vpn.model.VpnStatus
import com.brasania.vpn.vpn.VpnTunnelSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * FlowCollector that maps tunnel snapshots onto [VpnUiState]: connection status,
 * active server, location and telemetry.
 */
internal class TunnelSnapshotCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<VpnTunnelSnapshot> {
    override suspend fun emit(value: VpnTunnelSnapshot) {
        // Read once before any update so transitions are judged against the status this snapshot
        // found.
        val before = viewModel._uiState.value
        if (value.status == VpnStatus.CONNECTED) {
            val wasConnected = before.status == VpnStatus.CONNECTED
            viewModel._uiState.update { current ->
                // Keep only the last 40 samples for the charts.
                val updHistDown = (current.telemetry.downHistory + value.downMbps).takeLast(40)
                // With 40 samples held, appending one and taking the last 40 drops the oldest, so
                // each history never exceeds 40.
                val updHistUp = (current.telemetry.upHistory + value.upMbps).takeLast(40)
                // Null snapshot fields keep current values; connectedAt falls back further to the
                // clock, so a connected state always has a start time.
                current.copy(
                    status = VpnStatus.CONNECTED,
                    stageMessage = null,
                    errorMessage = null,
                    activeServer = value.activeServer ?: current.activeServer,
                    connectedAt = value.connectedAt ?: current.connectedAt ?: System.currentTimeMillis(),
                    virtual = value.virtualLocation ?: current.virtual,
                    telemetry = current.telemetry.copy(
                        downMbps = value.downMbps,
                        upMbps = value.upMbps,
                        rxBytes = value.rxBytes,
                        txBytes = value.txBytes,
                        downHistory = updHistDown,
                        upHistory = updHistUp,
                    ),
                )
            }
            // Starts the ping loop only on the first CONNECTED snapshot, not on every telemetry
            // tick.
            if (!wasConnected) viewModel.startTelemetryPingLoop()
        } else if (value.status == VpnStatus.CONNECTING && before.status == VpnStatus.DISCONNECTED) {
            // Null stage message or server keep the old values; a CONNECTING snapshot in any other
            // prior state is ignored.
            viewModel._uiState.update {
                it.copy(
                    status = VpnStatus.CONNECTING,
                    stageMessage = value.stageMessage ?: it.stageMessage,
                    activeServer = value.activeServer ?: it.activeServer,
                )
            }
        } else if (value.status == VpnStatus.DISCONNECTED && before.status == VpnStatus.CONNECTED) {
            // pingJob may be null, in which case nothing is cancelled.
            viewModel.pingJob?.cancel()
            // The tunnel went down on its own: drop the saved session, ignoring failures.
            viewModel.viewModelScope.launch {
                runCatching { viewModel.prefs.saveActiveSession(null) }
            }
            viewModel._uiState.update {
                it.copy(
                    status = VpnStatus.DISCONNECTED,
                    stageMessage = null,
                    activeServer = null,
                    connectedAt = null,
                    virtual = null,
                    telemetry = Telemetry(),
                )
            }
            viewModel.refreshRealLocationWhenDisconnected()
            // Tell the user why the tunnel was closed, when a reason is known.
            if (!value.disconnectReason.isNullOrBlank()) {
                // tryEmit never suspends and its result is ignored, so a message the flow can't
                // accept is not retried.
                viewModel._events.tryEmit(
                    UiEvent.ShowMessage(
                        title = value.disconnectReason,
                        description = "If Android's \"Block connections without VPN\" is off, apps can now use your normal connection.",
                    )
                )
            }
        }
    }
}

package com.brasania.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.brasania.vpn.ui.viewmodel.UiEvent
import com.brasania.vpn.ui.viewmodel.VpnUiState
import com.brasania.vpn.ui.viewmodel.VpnViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * One-shot VM events: launch the OS VPN consent dialog it asked for
 * ([UiEvent.RequestVpnPermission]), navigate Home / Pro, and show a snackbar
 * ([UiEvent.ShowMessage]) with its optional Reconnect / Pro recovery action.
 */
internal class ShellEventCollector(
    private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: VpnViewModel,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<VpnUiState>,
    private val pendingConnectAction: MutableState<(() -> Unit)?>,
) : FlowCollector<UiEvent> {
    /**
     * Events are handled one at a time: a ShowMessage suspends here until its snackbar is
     * dismissed or acted on, so later events wait behind it.
     */
    override suspend fun emit(value: UiEvent) {
        when (value) {
            // Launch the VPN consent dialog the ViewModel surfaced — only the Activity can launch it.
            is UiEvent.RequestVpnPermission -> vpnPermissionLauncher.launch(value.intent)
            // Back to Home.
            is UiEvent.NavigateHome -> navController.navigateSingleTop(HomeRoute)
            // Open the paywall.
            is UiEvent.NavigatePro -> navController.navigateSingleTop(ProRoute)
            is UiEvent.ShowMessage -> {
                // Title + description on one line (joined with a dash when a description
                // exists); a Long duration while there's an action, Short otherwise.
                val text = buildString {
                    append(value.title)
                    // A null or blank description adds nothing, e.g. title "Disconnected" with
                    // description "  " shows just "Disconnected", with no trailing dash.
                    if (!value.description.isNullOrBlank()) append(" — ").append(value.description)
                }
                // Returns ActionPerformed only when the action button was tapped; a timeout or
                // swipe gives Dismissed, and nothing further happens.
                val result = snackbarHostState.showSnackbar(
                    message = text,
                    actionLabel = value.actionLabel,
                    duration = if (value.actionLabel != null) SnackbarDuration.Long else SnackbarDuration.Short,
                )
                // The action button: Reconnect re-issues the connect as a retry,
                // the "pro" route opens the paywall.
                if (result == SnackbarResult.ActionPerformed) {
                    // Checked before actionRoute, so a reconnect message never opens the paywall
                    // even if its route is "pro".
                    if (value.isReconnectAction) {
                        // Goes through the same notification-permission check as a manual connect.
                        runWithNotificationCheck(
                            context = context,
                            notificationPermissionLauncher = notificationPermissionLauncher,
                            state = state,
                            pendingConnectAction = pendingConnectAction,
                            action = { viewModel.connect() },
                        )
                    }
                    else if (value.actionRoute == "pro") {
                        // Same destination as UiEvent.NavigatePro.
                        navController.navigateSingleTop(ProRoute)
                    }
                }
            }
        }
    }
}

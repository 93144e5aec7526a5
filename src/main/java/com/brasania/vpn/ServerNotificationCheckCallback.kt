/*
 * Wraps runWithNotificationCheck as a function object for server-side connect actions, holding the
 * context, notification-permission launcher, UI state and pending-connect slot so callers pass
 * only the action.
 */
package com.brasania.vpn

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brasania.vpn.ui.viewmodel.VpnUiState

internal class ServerNotificationCheckCallback(
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<VpnUiState>,
    private val pendingConnectAction: MutableState<(() -> Unit)?>,
) : (() -> Unit) -> Unit {
    /**
     * The held values stay fixed for this object's lifetime, and only the action differs per call.
     */
    override fun invoke(action: () -> Unit) {
        runWithNotificationCheck(context, notificationPermissionLauncher, state, pendingConnectAction, action)
    }
}

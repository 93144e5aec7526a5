/*
 * Turns runWithNotificationCheck into a function object that takes only the action to guard, while
 * holding the context, notification-permission launcher, UI state and pending-connect slot that
 * the check needs.
 */
package com.brasania.vpn

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brasania.vpn.ui.viewmodel.VpnUiState

internal class NotificationCheckCallback(
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<VpnUiState>,
    private val pendingConnectAction: MutableState<(() -> Unit)?>,
) : (() -> Unit) -> Unit {
    /**
     * Each call reuses the same held values and only swaps in the given action.
     */
    override fun invoke(action: () -> Unit) {
        runWithNotificationCheck(context, notificationPermissionLauncher, state, pendingConnectAction, action)
    }
}

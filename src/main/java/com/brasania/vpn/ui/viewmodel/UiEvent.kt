/*
 * Defines a closed set of UI events: a message with an optional action, a VPN permission request
 * carrying an Intent, and two navigation targets.
 */
package com.brasania.vpn.ui.viewmodel

import android.content.Intent

sealed interface UiEvent {
    data class ShowMessage(
        val title: String,
        val description: String? = null,
        val actionLabel: String? = null,
        val actionRoute: String? = null,
        val isReconnectAction: Boolean = false
    ) : UiEvent

    data class RequestVpnPermission(val intent: Intent) : UiEvent
    data object NavigateHome : UiEvent
    data object NavigatePro : UiEvent
}

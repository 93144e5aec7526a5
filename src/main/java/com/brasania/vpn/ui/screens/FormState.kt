/*
 * Four form states; only Error carries data (its message), and the other three are singleton
 * objects.
 */
package com.brasania.vpn.ui.screens

internal sealed interface FormState {
    data object Idle : FormState
    data object Verifying : FormState
    data object Success : FormState
    data class Error(val message: String) : FormState
}

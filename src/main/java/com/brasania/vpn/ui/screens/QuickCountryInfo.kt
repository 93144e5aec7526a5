/*
 * Immutable per-country summary, marked @Stable so Compose can skip recomposition when an equal
 * instance is passed again.
 */
package com.brasania.vpn.ui.screens

import androidx.compose.runtime.Stable

@Stable
internal data class QuickCountryInfo(
    val country: String,
    val shortLabel: String,
    val cc: String,
    val count: Int,
    val hasFree: Boolean,
)

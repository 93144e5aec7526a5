package com.brasania.vpn

import androidx.compose.ui.graphics.vector.ImageVector

/** A single navigation destination. */
internal data class NavTab(
    val route: Any,
    val labelRes: Int,
    val proActiveLabelRes: Int? = null,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    val testTag: String,
    val isProTab: Boolean = false,
)

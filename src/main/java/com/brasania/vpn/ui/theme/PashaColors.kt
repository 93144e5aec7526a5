/*
 * Keeps one dark palette as Compose Color constants on a singleton, so screens share the same
 * values instead of repeating literals.
 */
package com.brasania.vpn.ui.theme

import androidx.compose.ui.graphics.Color

object PashaColors {
    val background = Color(0xFF070A12)
    val surface = Color(0xFF0E131D)
    val card = Color(0xFF111625)
    /**
     * The leading byte of each packed ARGB value is alpha, so this entry and the three after it
     * are translucent.
     */
    val glassSurface = Color(0x52141C2E)
    val glassSurfaceLite = Color(0x40141C2E)
    val secondary = Color(0x661A2234)
    val muted = Color(0x59151C28)
    val foreground = Color(0xFFF8FAFC)
    val mutedForeground = Color(0xFFB0B8C4)
    val primary = Color(0xFFE11D2E)
    val primaryGlow = Color(0xFFFF2E43)
    val primaryDeep = Color(0xFFB91224)
    val success = Color(0xFF22C55E)
    val successGlow = Color(0xFF4ADE80)
    val successDeep = Color(0xFF15803D)
    val warning = Color(0xFFF59E0B)

    /**
     * These tints are white copies with only the alpha changed.
     */
    val border = Color.White.copy(alpha = 0.14f)
    val borderStrong = Color.White.copy(alpha = 0.22f)
    val glassTint = Color.White.copy(alpha = 0.08f)
    val glassTintSoft = Color.White.copy(alpha = 0.04f)
    val glassHighlight = Color.White.copy(alpha = 0.38f)
}

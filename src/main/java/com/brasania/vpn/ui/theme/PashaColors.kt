package com.brasania.vpn.ui.theme

import androidx.compose.ui.graphics.Color

object PashaColors {
    val Background = Color(0xFF070A12)
    val Surface = Color(0xFF0E131D)
    val Card = Color(0xFF111625)
    /**
     * Literals are ARGB with alpha in the top byte, so 0x52 is 82/255, about 32% opaque, and 0x40
     * below is about 25%.
     */
    val GlassSurface = Color(0x52141C2E)
    val GlassSurfaceLite = Color(0x40141C2E)
    val Secondary = Color(0x661A2234)
    val Muted = Color(0x59151C28)
    val Foreground = Color(0xFFF8FAFC)
    val MutedForeground = Color(0xFFB0B8C4)
    val Primary = Color(0xFFE11D2E)
    val PrimaryGlow = Color(0xFFFF2E43)
    val PrimaryDeep = Color(0xFFB91224)
    val Success = Color(0xFF22C55E)
    val SuccessGlow = Color(0xFF4ADE80)
    val SuccessDeep = Color(0xFF15803D)
    val Warning = Color(0xFFF59E0B)

    /**
     * These are white at low alpha, so they only show up against the dark colours above.
     */
    val Border = Color.White.copy(alpha = 0.14f)
    val BorderStrong = Color.White.copy(alpha = 0.22f)
    val GlassTint = Color.White.copy(alpha = 0.08f)
    val GlassTintSoft = Color.White.copy(alpha = 0.04f)
    val GlassHighlight = Color.White.copy(alpha = 0.38f)
}

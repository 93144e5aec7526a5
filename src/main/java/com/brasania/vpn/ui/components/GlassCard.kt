/*
 * Draws caller-supplied content inside a Box whose frosted-glass styling comes from the shared
 * pashaFrostedSurface modifier, with content padding applied inside that surface.
 */
package com.brasania.vpn.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brasania.vpn.ui.theme.PashaColors
import com.brasania.vpn.ui.theme.pashaFrostedSurface
import dev.chrisbanes.haze.HazeState

/**
 * Every styling argument is forwarded unchanged to pashaFrostedSurface, and content runs in
 * BoxScope so each child can override the top-start default alignment.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    backgroundColor: Color = PashaColors.glassSurface,
    borderColor: Color = PashaColors.borderStrong,
    shadowElevation: Dp = 0.dp,
    blurRadius: Dp = 0.dp,
    noiseFactor: Float = 0f,
    hazeState: HazeState? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable BoxScope.() -> Unit
) {
    // Modifier order matters: the caller's modifier wraps the whole surface, and padding comes
    // after pashaFrostedSurface so it insets content within the frosted area instead of shrinking
    // the background and leaving an unpainted margin.
    Box(
        modifier = modifier
            .pashaFrostedSurface(
                shape = shape,
                surfaceColor = backgroundColor,
                borderColor = borderColor,
                shadowElevation = shadowElevation,
                blurRadius = blurRadius,
                noiseFactor = noiseFactor,
                hazeState = hazeState
            )
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

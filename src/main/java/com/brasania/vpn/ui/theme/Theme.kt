/*
 * Builds the app's Material 3 look: a dark color scheme, type scale and corner shapes that
 * PashaVpnTheme hands to MaterialTheme for all content below it. The Modifier extensions paint
 * glass-like panels by clipping to a shape, drawing cached translucent gradients behind the
 * content, then stroking a gradient border. pashaGlass is a preset over pashaFrostedSurface, and
 * pashaGlassLite is a lighter, standalone variant. PashaBackdrop fills its space with the
 * background color plus three soft radial glows and lays content on top. Two composition locals
 * carry an optional HazeState and default to null until a provider supplies one.
 */
package com.brasania.vpn.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.chrisbanes.haze.HazeState

/**
 * Maps the PashaColors palette onto Material roles, so components pick it up through
 * MaterialTheme; error uses primaryGlow, so error states share the accent glow color.
 */
private val PashaDarkColorScheme = darkColorScheme(
    primary = PashaColors.primary,
    onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = PashaColors.primaryDeep,
    onPrimaryContainer = androidx.compose.ui.graphics.Color.White,
    secondary = PashaColors.secondary,
    onSecondary = PashaColors.foreground,
    tertiary = PashaColors.success,
    onTertiary = PashaColors.background,
    background = PashaColors.background,
    onBackground = PashaColors.foreground,
    surface = PashaColors.surface,
    onSurface = PashaColors.foreground,
    surfaceVariant = PashaColors.card,
    onSurfaceVariant = PashaColors.mutedForeground,
    error = PashaColors.primaryGlow,
    onError = androidx.compose.ui.graphics.Color.White,
    outline = PashaColors.border,
    outlineVariant = PashaColors.borderStrong,
)

/**
 * Only these nine styles are set; every other Typography slot keeps the Material default. Negative
 * letter spacing tightens the two largest styles, and labelSmall is spaced out instead.
 */
val PashaTypography = Typography(
    displaySmall = TextStyle(
        fontSize = 36.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.5).sp,
        lineHeight = 40.sp,
    ),
    headlineSmall = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.3).sp,
        lineHeight = 28.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 18.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 18.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 14.sp,
    ),
    labelSmall = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.8.sp,
        lineHeight = 12.sp,
    ),
)

/**
 * Radii grow with the slot size: small 12, medium 20, large 24, extraLarge 28 dp.
 */
val PashaShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Static locals suit values that rarely change. A null default means readers must handle a missing
 * HazeState when no provider sets one.
 */
val LocalPashaHazeState = staticCompositionLocalOf<HazeState?> { null }
val LocalPashaNavHazeState = staticCompositionLocalOf<HazeState?> { null }

/**
 * Wraps content so any MaterialTheme lookup below it resolves to the dark scheme, type scale and
 * shapes above.
 */
@Composable
fun PashaVpnTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = PashaDarkColorScheme,
        typography = PashaTypography,
        shapes = PashaShapes,
        content = content,
    )
}

/**
 * Same frosted fill and rim as pashaFrostedSurface, with the stronger theme border by default.
 * Passing either theme border keeps the white rim, and any other color tints it.
 */
fun Modifier.pashaGlass(
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(24.dp),
    borderColor: Color = PashaColors.borderStrong,
): Modifier = pashaFrostedSurface(
    shape = shape,
    borderColor = borderColor,
    surfaceColor = PashaColors.glassSurface,
)

/**
 * Differs from pashaGlass in its smaller 16 dp default corner, lower gradient alphas and a border
 * that always runs white to a faint border tint to white.
 */
fun Modifier.pashaGlassLite(
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(16.dp),
    borderColor: Color = PashaColors.border,
): Modifier = this
    .clip(shape)
    .drawWithCache {
        // Runs from the top-left to the bottom-right corner of the current size, and drawWithCache
        // rebuilds it only when that size or a state it reads changes.
        val brush = Brush.linearGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.13f),
                Color.White.copy(alpha = 0.04f),
                PashaColors.glassSurfaceLite,
                Color.White.copy(alpha = 0.07f),
            ),
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        )
        // Draws behind the content, so children stay on top of the fill.
        onDrawBehind {
            drawRect(brush = brush)
        }
    }
    .border(
        width = 1.dp,
        brush = Brush.linearGradient(
            listOf(
                Color.White.copy(alpha = 0.34f),
                borderColor.copy(alpha = 0.14f),
                Color.White.copy(alpha = 0.20f),
            )
        ),
        shape = shape,
    )

/**
 * The shape is applied with clip first, so the fill and the specular highlight cannot spill past
 * the rounded corners.
 */
fun Modifier.pashaFrostedSurface(
    shape: androidx.compose.ui.graphics.Shape,
    borderColor: Color,
    hazeState: HazeState? = null,
    blurRadius: Dp = 26.dp,
    noiseFactor: Float = 0.06f,
    tintAlpha: Float = 0.36f,
    surfaceColor: Color = PashaColors.glassSurface,
    shadowElevation: Dp = 0.dp,
): Modifier {
    // A border color other than the two theme borders tints the rim instead of plain white.
    val hasCustomAccent = borderColor != PashaColors.borderStrong && borderColor != PashaColors.border
    // Of the three rim stops, the top one is the most opaque and the middle one the faintest. With
    // the default left-to-right border gradient, this reads as a bright edge fading and
    // brightening again.
    val topStroke = if (hasCustomAccent) borderColor.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.42f)
    val midStroke = if (hasCustomAccent) borderColor.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.10f)
    val bottomStroke = if (hasCustomAccent) borderColor.copy(alpha = 0.60f) else Color.White.copy(alpha = 0.25f)

    return this
        .clip(shape)
        .drawWithCache {
            // The caller's surfaceColor sits third among four stops, between faint white sheens,
            // so the panel keeps its tint while picking up a diagonal shine.
            val baseBrush = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.16f),
                    Color.White.copy(alpha = 0.05f),
                    surfaceColor,
                    Color.White.copy(alpha = 0.09f),
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            )
            // Keeps the radius positive for a zero-width layout, since Android's radial shader
            // rejects a radius of zero. For a 400 px wide panel the radius is 340 px, centered at
            // (88, 0).
            val topSpecularRadius = (size.width * 0.85f).coerceAtLeast(1f)
            // Centered on the top edge near the left, so only the lower half of the glow lands
            // inside the clipped panel.
            val topSpecularBrush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.12f),
                    Color.White.copy(alpha = 0.03f),
                    Color.Transparent,
                ),
                center = Offset(size.width * 0.22f, 0f),
                radius = topSpecularRadius,
            )
            // The order matters: the specular glow is drawn over the base gradient, so reversing
            // the two would hide the highlight.
            onDrawBehind {
                drawRect(brush = baseBrush)
                drawRect(brush = topSpecularBrush)
            }
        }
        .border(
            width = 1.10f.dp,
            brush = Brush.linearGradient(
                colors = listOf(
                    topStroke,
                    midStroke,
                    bottomStroke,
                )
            ),
            shape = shape,
        )
}

@Composable
fun PashaBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // fillMaxSize runs after the caller's modifier, so the backdrop always stretches to the
    // largest size it is allowed. The glows are drawn after the flat background color.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PashaColors.background)
            .drawWithCache {
                // Positions and radii scale with the box. On a 1080 by 2000 px screen the top glow
                // is centered at (540, 560) with a radius of 842.4 px.
                val topCenter = Offset(size.width * 0.50f, size.height * 0.28f)
                val topRadius = (size.width * 0.78f).coerceAtLeast(1f)
                val topGlow = Brush.radialGradient(
                    colors = listOf(
                        PashaColors.primaryGlow.copy(alpha = 0.22f),
                        PashaColors.primaryDeep.copy(alpha = 0.09f),
                        Color.Transparent,
                    ),
                    center = topCenter,
                    radius = topRadius,
                )
                val rightCenter = Offset(size.width * 0.88f, size.height * 0.78f)
                val rightRadius = (size.width * 0.70f).coerceAtLeast(1f)
                val rightGlow = Brush.radialGradient(
                    colors = listOf(
                        PashaColors.primary.copy(alpha = 0.14f),
                        PashaColors.primaryDeep.copy(alpha = 0.05f),
                        Color.Transparent,
                    ),
                    center = rightCenter,
                    radius = rightRadius,
                )
                val leftCenter = Offset(size.width * 0.12f, size.height * 0.56f)
                // The same at-least-1 guard as the other radii. This glow has only two stops and
                // fades straight from its tint to transparent.
                val leftRadius = (size.width * 0.62f).coerceAtLeast(1f)
                val leftGlow = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF3B1528).copy(alpha = 0.28f),
                        Color.Transparent,
                    ),
                    center = leftCenter,
                    radius = leftRadius,
                )
                // Each circle uses its gradient's own radius, so the circle edge is where the
                // gradient is already transparent and no hard rim shows. Later circles paint over
                // earlier ones, so the right glow ends up on top.
                onDrawBehind {
                    drawCircle(brush = topGlow, radius = topRadius, center = topCenter)
                    drawCircle(brush = leftGlow, radius = leftRadius, center = leftCenter)
                    drawCircle(brush = rightGlow, radius = rightRadius, center = rightCenter)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Content is laid out in the BoxScope from the top-start corner, above all three glows.
        content()
    }
}

package com.brasania.vpn.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brasania.vpn.ui.theme.PashaColors

/**
 * The Pasha shield mark: a gradient shield with an inset stroke and a
 * monogram "P" glyph, drawn as vector paths in Compose.
 *
 * All shape coordinates are authored against a 40x44 design grid and
 * scaled to whatever bounds the caller gives.
 */
@Composable
fun ShieldLogo(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .aspectRatio(40f / 44f) // matches the 40x44 design grid
            .drawWithCache {
                // The x and y scales are separate, so if the caller's bounds override the aspect
                // ratio the mark stretches rather than clipping. At 80x88 px, sx and sy are both
                // 2.
                val sx = size.width / 40f
                val sy = size.height / 44f

                fun x(v: Float) = v * sx
                fun y(v: Float) = v * sy

                val outerShield = Path().apply {
                    moveTo(x(20f), y(1.5f))
                    lineTo(x(37f), y(7.6f))
                    lineTo(x(37f), y(20.7f))
                    cubicTo(x(37f), y(31.3f), x(29.9f), y(39.3f), x(20f), y(42.5f))
                    cubicTo(x(10.1f), y(39.3f), x(3f), y(31.3f), x(3f), y(20.7f))
                    lineTo(x(3f), y(7.6f))
                    close()
                }

                // Right half of the shield gets a soft darker wash.
                val rightHalfShadow = Path().apply {
                    moveTo(x(20f), y(1.5f))
                    lineTo(x(37f), y(7.6f))
                    lineTo(x(37f), y(20.7f))
                    cubicTo(x(37f), y(31.3f), x(29.9f), y(39.3f), x(20f), y(42.5f))
                    // close() runs a straight line up the centre line x=20 from the bottom tip
                    // back to the top point.
                    close()
                }

                // This path sits 2 grid units inside the outer shield on each side, so the centred
                // stroke clears the outer edge.
                val innerStroke = Path().apply {
                    moveTo(x(20f), y(3.6f))
                    lineTo(x(35f), y(9f))
                    lineTo(x(35f), y(20.7f))
                    cubicTo(x(35f), y(30.1f), x(28.8f), y(37.3f), x(20f), y(40.3f))
                    cubicTo(x(11.2f), y(37.3f), x(5f), y(30.1f), x(5f), y(20.7f))
                    lineTo(x(5f), y(9f))
                    close()
                }

                // Monogram "P" glyph, drawn as a filled outer bowl/stem and an
                // inner counter that is painted over separately.
                val pOuter = Path().apply {
                    moveTo(x(14.5f), y(32f))
                    lineTo(x(14.5f), y(12.5f))
                    lineTo(x(21.7f), y(12.5f))
                    cubicTo(x(26f), y(12.5f), x(28.8f), y(15.1f), x(28.8f), y(18.9f))
                    cubicTo(x(28.8f), y(22.7f), x(26f), y(25.3f), x(21.7f), y(25.3f))
                    lineTo(x(18.6f), y(25.3f))
                    lineTo(x(18.6f), y(32f))
                    close()
                }
                val pCounter = Path().apply {
                    moveTo(x(18.6f), y(21.7f))
                    lineTo(x(21.5f), y(21.7f))
                    cubicTo(x(23.5f), y(21.7f), x(24.7f), y(20.6f), x(24.7f), y(18.9f))
                    cubicTo(x(24.7f), y(17.2f), x(23.5f), y(16.1f), x(21.5f), y(16.1f))
                    lineTo(x(18.6f), y(16.1f))
                    close()
                }

                // Runs diagonally from the top-left corner to the bottom-right corner of the
                // bounds.
                val shieldBrush = Brush.linearGradient(
                    colors = listOf(PashaColors.primaryGlow, PashaColors.primary),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                )
                // With no start or end given, the fade spans the full height, from 22% foreground
                // at the top to transparent at the bottom.
                val strokeBrush = Brush.verticalGradient(
                    colors = listOf(PashaColors.foreground.copy(alpha = 0.22f), Color.Transparent),
                )
                // Stroke width is one grid unit scaled by sx only, so it is 2 px at 80 px wide.
                val strokeStyle = Stroke(width = 1.0f * sx)
                val shadowColor = PashaColors.background.copy(alpha = 0.18f)

                onDrawBehind {
                    // drawWithCache keeps the one-time shape geometry above out
                    // of the per-frame hot path -- only these calls run every draw.
                    drawPath(path = outerShield, brush = shieldBrush)

                    // Drawn after the shield fill so the translucent wash darkens it rather than
                    // being covered.
                    drawPath(
                        path = rightHalfShadow,
                        color = shadowColor,
                    )

                    drawPath(
                        path = innerStroke,
                        brush = strokeBrush,
                        style = strokeStyle,
                    )

                    // The bowl/stem, then the inner counter painted with the same
                    // shield gradient so it reads as a hole in the glyph.
                    drawPath(path = pOuter, color = PashaColors.foreground)
                    // The counter must be drawn after pOuter or the glyph would cover it. It
                    // reuses shieldBrush, whose fixed start and end let its gradient line up with
                    // the shield fill beneath.
                    drawPath(path = pCounter, brush = shieldBrush)
                }
            },
    )
}

@Composable
fun PashaWordmark(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 19.sp,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "PASHA",
            color = PashaColors.foreground,
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 2.2.sp,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "VPN",
            color = PashaColors.primaryGlow,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.2.sp,
        )
    }
}

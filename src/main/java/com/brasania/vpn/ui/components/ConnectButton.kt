/*
 * Draws a circular VPN toggle whose look follows `VpnStatus`. One infinite transition phase drives
 * a breathing glow and three expanding rings. While the connection is changing, the same phase
 * also spins an arc. Three colour animations crossfade between the success and primary palettes
 * over 450 ms whenever the connected state flips. Every tap goes to `onPress` whatever the status,
 * so the caller decides what a tap means, while the label and accessibility description are picked
 * from the status.
 */
package com.brasania.vpn.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.model.VpnStatus
import com.brasania.vpn.ui.theme.PashaColors
import kotlin.math.sin

@Composable
fun ConnectButton(
    status: VpnStatus,
    onPress: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isConnected = status == VpnStatus.CONNECTED
    // `PREPARING` counts as busy like `CONNECTING`, so it shows the spinning arc, the faster pulse
    // and the same label.
    val isBusy = status == VpnStatus.PREPARING ||
        status == VpnStatus.CONNECTING ||
        status == VpnStatus.DISCONNECTING

    val transition = rememberInfiniteTransition(label = "connect_pulse")
    // `masterPhase` rises linearly from 0 to 1 and jumps back to 0. One cycle takes 1600 ms while
    // busy and 2800 ms otherwise, so the glow, the rings and the arc all share one clock.
    val masterPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = if (isBusy) 1600 else 2800, easing = LinearEasing),
            RepeatMode.Restart
        ),
        label = "master_phase"
    )
    val glowAccent by animateColorAsState(
        targetValue = if (isConnected) PashaColors.successGlow else PashaColors.primaryGlow,
        animationSpec = tween(450),
        label = "glow_accent"
    )
    val glowDeep by animateColorAsState(
        targetValue = if (isConnected) PashaColors.success else PashaColors.primary,
        animationSpec = tween(450),
        label = "glow_deep"
    )
    // The border uses the glow colours at reduced alpha, so the disc edge stays fainter than the
    // glow behind it.
    val edge by animateColorAsState(
        targetValue = if (isConnected) {
            PashaColors.successGlow.copy(alpha = 0.45f)
        } else {
            PashaColors.primaryGlow.copy(alpha = 0.38f)
        },
        animationSpec = tween(450),
        label = "border"
    )

    // With no keys, `remember` builds this brush once. Its center and radius are raw pixels, not
    // dp, so the highlight's placement does not scale with screen density.
    val discBrush = remember {
        Brush.radialGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.12f),
                PashaColors.surface.copy(alpha = 0.88f),
                PashaColors.background.copy(alpha = 0.94f)
            ),
            center = Offset(114f, 92f),
            radius = 320f
        )
    }

    // `when` used as an expression over the enum must cover every value, so adding a `VpnStatus`
    // entry stops compilation until it gets a label here.
    val label = when (status) {
        VpnStatus.DISCONNECTED -> "TAP TO CONNECT"
        VpnStatus.PREPARING, VpnStatus.CONNECTING -> "CONNECTING…"
        VpnStatus.CONNECTED -> "TAP TO DISCONNECT"
        VpnStatus.DISCONNECTING -> "DISCONNECTING…"
    }

    // While busy, the description reads "Cancel connection" even though the same `onPress` runs,
    // so the caller is expected to treat a tap during a transition as a cancel.
    val cd = when {
        isConnected -> "Disconnect PASHA VPN"
        isBusy -> "Cancel connection"
        else -> "Connect PASHA VPN"
    }

    Box(
        modifier = modifier.size(304.dp),
        contentAlignment = Alignment.Center
    ) {
        // Breathing radial glow behind the disc, plus three rings expanding outwards
        Canvas(Modifier.fillMaxSize()) {
            val p = masterPhase
            // Maps the sine to the range 0 to 1. At p=0 breathe is 0.5, at p=0.25 it is 1, and at
            // p=0.75 it is 0.
            val breathe = ((sin(p * 2.0 * Math.PI) + 1.0) * 0.5).toFloat()
            // The glow radius swings between 46% and 50% of the smaller side. For a min dimension
            // of 800 px, r runs from 368 to 400 px, so at its peak the glow touches the box edge.
            val r = size.minDimension * (0.46f + 0.04f * breathe)
            // Glow opacity scales between 0.8 and 1.0 in step with the radius.
            val a = 0.8f + 0.2f * breathe
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        glowAccent.copy(alpha = a * 0.55f),
                        glowDeep.copy(alpha = a * 0.38f),
                        glowAccent.copy(alpha = a * 0.16f),
                        Color.Transparent
                    ),
                    center = center,
                    radius = r.coerceAtLeast(1f)
                ),
                radius = r.coerceAtLeast(1f),
                center = center
            )
            // At the default 304 dp size, rings travel from about 109 dp to 143 dp. The disc has a
            // 114 dp radius, so each ring starts under the semi-transparent disc and emerges past
            // its edge.
            val minR = size.minDimension * 0.36f
            val maxR = size.minDimension * 0.47f
            val stroke = 2.dp.toPx()
            repeat(3) { i ->
                val t = ((i / 3f) + p) % 1f
                val ringR = minR + (maxR - minR) * t
                // Alpha reaches 0 exactly at maxR, so a ring wrapping from the outer radius back
                // to the inner one never shows a visible jump.
                val ringA = (1f - t) * 0.48f
                drawCircle(
                    color = glowAccent.copy(alpha = ringA),
                    radius = ringR,
                    style = Stroke(width = stroke)
                )
            }
        }
        Box(
            modifier = Modifier
                .size(228.dp)
                .clip(CircleShape)
                .background(discBrush)
                .border(1.5.dp, edge, CircleShape)
                .clickable(
                    indication = ripple(color = glowAccent),
                    interactionSource = remember { MutableInteractionSource() },
                    role = Role.Button,
                    onClick = onPress
                )
                .testTag("connect_button")
                .semantics { contentDescription = cd },
            contentAlignment = Alignment.Center
        ) {
            // Thin inner ring, with a spinning arc while a transition is in progress
            Canvas(Modifier.fillMaxSize().padding(10.dp)) {
                // The 10 dp padding leaves a 208 dp canvas. Half of that minus 12 dp gives a 92 dp
                // ring radius.
                drawCircle(
                    color = glowAccent.copy(alpha = 0.22f),
                    radius = size.minDimension / 2f - 12.dp.toPx(),
                    style = Stroke(width = 1.dp.toPx())
                )
                if (isBusy) {
                    // The start angle turns one full revolution per phase cycle, so the 86° arc
                    // spins once every 1600 ms while busy.
                    val a = masterPhase * 360f
                    drawArc(
                        color = glowAccent,
                        startAngle = a,
                        sweepAngle = 86f,
                        useCenter = false,
                        topLeft = Offset.Zero,
                        size = size,
                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ShieldLogo(
                    Modifier
                        .size(88.dp)
                        .graphicsLayer {
                            // The scale switches instantly between 1 and 1.05 when the connected
                            // state changes, without animating.
                            val s = if (isConnected) 1.05f else 1f
                            scaleX = s
                            scaleY = s
                        }
                )
                Text(
                    text = label,
                    color = PashaColors.foreground,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
            }
        }
    }
}

package com.brasania.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.R
import com.brasania.vpn.domain.FormatUtils
import com.brasania.vpn.model.SpeedPhase
import com.brasania.vpn.ui.components.AppHeader
import com.brasania.vpn.ui.components.GlassCard
import com.brasania.vpn.ui.theme.PashaColors
import com.brasania.vpn.ui.viewmodel.VpnUiState

/** The speed test: phase, live gauge, ping/jitter/download/upload and the recent results. */
@Composable
fun SpeedScreen(
    state: VpnUiState,
    onRunSpeedTest: () -> Unit,
    onOpenSettings: () -> Unit,
    onGoPro: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val phase = state.speedPhase
    val running = phase == SpeedPhase.PING || phase == SpeedPhase.DOWNLOAD || phase == SpeedPhase.UPLOAD
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        AppHeader(
            isPro = state.pro.active,
            onOpenSettings = onOpenSettings,
            onGoPro = onGoPro,
            title = stringResource(R.string.speed_title),
            subtitle = stringResource(R.string.speed_subtitle),
        )
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(phase.label, color = PashaColors.mutedForeground, modifier = Modifier.testTag("speed_phase"))
            val (value, unit) = FormatUtils.formatSpeed(state.speedGaugeMbps)
            Text(value, fontSize = 48.sp, fontWeight = FontWeight.Bold, color = PashaColors.foreground, modifier = Modifier.testTag("speed_gauge"))
            Text(unit, color = PashaColors.mutedForeground)
            if (phase == SpeedPhase.ERROR) {
                Text(stringResource(R.string.speed_error_msg), color = PashaColors.primaryGlow, modifier = Modifier.testTag("speed_error"))
            }
            GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (phase == SpeedPhase.DONE) Text(stringResource(R.string.speed_result_title), fontWeight = FontWeight.SemiBold, color = PashaColors.foreground)
                    Metric(stringResource(R.string.ping_label), state.speedPingResult?.let { "$it ms" }, "speed_ping")
                    Metric(stringResource(R.string.jitter_label), state.speedJitterResult?.let { "$it ms" }, "speed_jitter")
                    Metric(stringResource(R.string.download_label), state.speedDownResult?.let { FormatUtils.formatMbps(it) + " Mbps" }, "speed_download")
                    Metric(stringResource(R.string.upload_label), state.speedUpResult?.let { FormatUtils.formatMbps(it) + " Mbps" }, "speed_upload")
                }
            }
            Button(
                onClick = onRunSpeedTest,
                enabled = !running,
                colors = ButtonDefaults.buttonColors(containerColor = PashaColors.primary, contentColor = Color.White),
                modifier = Modifier.testTag("speed_start"),
            ) {
                Text(
                    stringResource(
                        when {
                            running -> R.string.speed_testing_btn
                            phase == SpeedPhase.DONE || phase == SpeedPhase.ERROR -> R.string.speed_again_btn
                            else -> R.string.speed_test_btn
                        },
                    ),
                )
            }
            if (state.speedHistory.isNotEmpty()) {
                Text(stringResource(R.string.speed_recent_tests), fontWeight = FontWeight.SemiBold, color = PashaColors.foreground, modifier = Modifier.fillMaxWidth())
                state.speedHistory.forEachIndexed { i, result ->
                    GlassCard(Modifier.fillMaxWidth().testTag("speed_history_$i"), contentPadding = PaddingValues(12.dp)) {
                        Column {
                            Text(
                                FormatUtils.formatTimestamp(result.at) + " · " + stringResource(if (result.`protected`) R.string.speed_with_vpn else R.string.speed_direct),
                                fontSize = 12.sp,
                                color = PashaColors.mutedForeground,
                            )
                            Text(
                                "↓ ${FormatUtils.formatMbps(result.downMbps)}  ↑ ${FormatUtils.formatMbps(result.upMbps)} Mbps · ${result.pingMs} ms",
                                color = PashaColors.foreground,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Metric(label: String, value: String?, testTag: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = PashaColors.mutedForeground)
        Text(value ?: "—", color = PashaColors.foreground, modifier = Modifier.testTag(testTag))
    }
}

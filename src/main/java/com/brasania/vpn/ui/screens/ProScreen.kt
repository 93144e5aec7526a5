package com.brasania.vpn.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.R
import com.brasania.vpn.config.AppConfig
import com.brasania.vpn.domain.FormatUtils
import com.brasania.vpn.domain.ProCore
import com.brasania.vpn.model.RedeemOutcome
import com.brasania.vpn.ui.components.AppHeader
import com.brasania.vpn.ui.components.GlassCard
import com.brasania.vpn.ui.theme.PashaColors
import com.brasania.vpn.ui.viewmodel.VpnUiState
import kotlinx.coroutines.launch

/** Pro: what it unlocks and the code form while free; the plan, expiry and VIP support once Pro. */
@Composable
fun ProScreen(
    state: VpnUiState,
    onRedeem: suspend (String) -> RedeemOutcome,
    onRefreshPro: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val pro = state.pro
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        AppHeader(
            isPro = pro.active,
            onOpenSettings = onOpenSettings,
            onGoPro = {},
            title = stringResource(if (pro.active) R.string.pro_title_active else R.string.unlock_pro),
            subtitle = stringResource(if (pro.active) R.string.pro_subtitle_active else R.string.pro_subtitle_inactive),
            hideGoProButton = true,
        )
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (pro.active) {
                val plan = ProCore.planDisplayName(pro.plan)
                GlassCard(Modifier.fillMaxWidth().testTag("pro_active_card"), contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.pro_active_pill), color = PashaColors.success, fontWeight = FontWeight.Bold)
                        Text(plan, fontSize = 22.sp, color = PashaColors.foreground)
                        pro.expiresAt?.let { Text("${FormatUtils.formatDate(it)} · ${FormatUtils.daysLeft(it)}", color = PashaColors.mutedForeground) }
                        Text(stringResource(R.string.pro_unlocked_benefits), color = PashaColors.foreground)
                    }
                }
                LinkCard(stringResource(R.string.pro_vip_support_title), stringResource(R.string.pro_vip_support_sub), "pro_vip_support") {
                    onOpenUrl(AppConfig.Links.whatsappProSupportUrl(plan, state.deviceId))
                }
            } else {
                Text(stringResource(R.string.pro_hero_desc), color = PashaColors.foreground)
                GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.free_vs_pro), fontWeight = FontWeight.SemiBold, color = PashaColors.foreground)
                        CompareRow("", stringResource(R.string.tier_free), stringResource(R.string.tier_pro))
                        CompareRow(stringResource(R.string.row_servers), "✓", "✓✓")
                        CompareRow(stringResource(R.string.row_one_tap), "✓", "✓")
                        CompareRow(stringResource(R.string.row_protection), "✓", "✓")
                        CompareRow(stringResource(R.string.row_priority), "—", "✓")
                        CompareRow(stringResource(R.string.row_random), "—", "✓")
                    }
                }
                Text(
                    listOf(R.string.perk_every_server, R.string.perk_priority_speed, R.string.perk_no_login).map { stringResource(it) }.joinToString(" · "),
                    fontSize = 13.sp,
                    color = PashaColors.mutedForeground,
                )
                RedeemForm(onRedeem)
                LinkCard(stringResource(R.string.need_pro_code), stringResource(R.string.need_pro_code_sub), "need_pro_code") {
                    onOpenUrl(AppConfig.Links.whatsappProCodeUrl(state.deviceId))
                }
                TextButton(onClick = onRefreshPro, enabled = !state.isProLoading, modifier = Modifier.testTag("check_status")) {
                    Text(stringResource(if (state.isProLoading) R.string.verifying else R.string.check_status))
                }
            }
        }
    }
}

@Composable
private fun RedeemForm(onRedeem: suspend (String) -> RedeemOutcome) {
    val code = remember { mutableStateOf("") }
    val formState = remember { mutableStateOf<FormState>(FormState.Idle) }
    val scope = rememberCoroutineScope()
    val invalidFormat = stringResource(R.string.redeem_invalid_format)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.redeem_label), fontWeight = FontWeight.SemiBold, color = PashaColors.foreground)
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it; formState.value = FormState.Idle },
            placeholder = { Text(stringResource(R.string.redeem_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("redeem_input"),
        )
        val (message, color) = when (val form = formState.value) {
            FormState.Idle -> stringResource(R.string.redeem_hint_default) to PashaColors.mutedForeground
            FormState.Verifying -> stringResource(R.string.redeem_verifying) to PashaColors.mutedForeground
            FormState.Success -> stringResource(R.string.redeem_unlocked) to PashaColors.success
            is FormState.Error -> form.message to PashaColors.primaryGlow
        }
        Text(message, fontSize = 12.sp, color = color, modifier = Modifier.testTag("redeem_message"))
        Button(
            onClick = {
                val normalized = ProCore.normalizeCode(code.value)
                if (!ProCore.isWellFormedCode(normalized)) {
                    formState.value = FormState.Error(invalidFormat)
                } else {
                    formState.value = FormState.Verifying
                    scope.launch { redeemCode(onRedeem, normalized, { formState.value = FormState.Idle }, formState, code) }
                }
            },
            enabled = formState.value != FormState.Verifying,
            colors = ButtonDefaults.buttonColors(containerColor = PashaColors.primary, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().testTag("redeem_button"),
        ) { Text(stringResource(R.string.unlock_pro)) }
    }
}

@Composable
private fun CompareRow(label: String, free: String, pro: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(2f), color = PashaColors.foreground, fontSize = 13.sp)
        Text(free, Modifier.weight(1f), color = PashaColors.mutedForeground, fontSize = 13.sp)
        Text(pro, Modifier.weight(1f), color = PashaColors.primaryGlow, fontSize = 13.sp)
    }
}

@Composable
private fun LinkCard(title: String, subtitle: String, testTag: String, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(testTag), contentPadding = PaddingValues(14.dp)) {
        Column {
            Text(title, color = PashaColors.foreground, fontWeight = FontWeight.Medium)
            Text(subtitle, fontSize = 12.sp, color = PashaColors.mutedForeground)
        }
    }
}

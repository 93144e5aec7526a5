/*
 * Draws a bottom sheet of VPN settings that keeps no state of its own. The caller passes in the
 * current protocol, the kill switch and DNS flags and an optional device id. Every tap is reported
 * back through a callback, and nothing changes here, so a new selection appears only after the
 * caller recomposes the sheet with updated arguments. Protocol rows are built from every Protocol
 * entry. The two protection switches share ProtectionToggleRow, and KillSwitchGuideCard only
 * forwards its button click. The sheet stays on screen until the caller stops calling
 * SettingsSheet after onDismiss.
 */
package com.brasania.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brasania.vpn.R
import com.brasania.vpn.config.AppConfig
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.ui.theme.LocalPashaHazeState
import com.brasania.vpn.ui.theme.PashaColors
import com.brasania.vpn.ui.theme.pashaGlass
import com.brasania.vpn.ui.theme.pashaGlassLite

/**
 * Bottom-sheet settings: protocol, kill switch, DNS leak protection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    protocol: Protocol,
    killSwitch: Boolean,
    dnsBlock: Boolean,
    deviceId: String?,
    onSelectProtocol: (Protocol) -> Unit,
    onToggleKillSwitch: (Boolean) -> Unit,
    onToggleDnsBlock: (Boolean) -> Unit,
    onOpenAndroidVpnSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height with no half-expanded
    // stop. Content taller than the screen is handled by the scrolling Column below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe down or a tap on the scrim triggers onDismissRequest, and the header close button
    // calls the same onDismiss, so both ways out reach one callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = PashaColors.surface,
        contentColor = PashaColors.foreground,
        dragHandle = SettingsSheetParts.dragHandle,
    ) {
        // No haze backdrop inside the sheet.
        androidx.compose.runtime.CompositionLocalProvider(LocalPashaHazeState provides null) {
            // verticalScroll comes before the paddings, so the bottom padding and the
            // navigation-bar inset sit inside the scrolled content. This lets the last items
            // scroll clear of the system bar instead of being cut off.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp)
                    .navigationBarsPadding(),
            ) {
                // ── Header ─────────────────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.settings_title),
                        color = PashaColors.foreground,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // The close control is a close icon inside a 48dp circular muted
                    // button, and its test tag lets UI tests find it.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(PashaColors.muted)
                            .testTag("close_settings_button"),
                        content = SettingsSheetParts.closeIcon,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // ── Protocol ───────────────────────────────────────
                Text(
                    text = stringResource(R.string.settings_protocol).uppercase(),
                    color = PashaColors.mutedForeground,
                    letterSpacing = 2.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(10.dp))
                // spacedBy(8.dp) puts an even gap between protocol cards, with no gap before the
                // first or after the last.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One card is made per Protocol entry in declaration order, so a new enum
                    // value gets a row with no other change here. Its test tag is "protocol_" plus
                    // the lowercased enum name, so an entry named FOO would get "protocol_foo".
                    for (p in Protocol.entries) {
                        // A row counts as selected only when it equals the passed protocol. It
                        // then gets the glow border, the 0.14-alpha primary tint and a filled dot,
                        // and the other rows stay transparent with the plain border.
                        val active = p == protocol
                        // clickable comes before the padding, so the whole card, padding included,
                        // is the tap target. Tapping only calls onSelectProtocol(p), even for the
                        // row already selected.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .pashaGlassLite(
                                    RoundedCornerShape(16.dp),
                                    if (active) PashaColors.primaryGlow else PashaColors.border,
                                )
                                .background(
                                    if (active) PashaColors.primary.copy(alpha = 0.14f)
                                    else Color.Transparent,
                                )
                                .clickable { onSelectProtocol(p) }
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                                .testTag("protocol_${p.name.lowercase()}"),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the text column all the width left over, which
                            // keeps the radio dot pinned at the right edge, and the end padding
                            // keeps long hints from touching it.
                            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                                Text(
                                    text = p.fullLabel,
                                    color = PashaColors.foreground,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    text = p.hint,
                                    color = PashaColors.mutedForeground,
                                    fontSize = 12.sp,
                                )
                            }
                            // radio dot
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (active) PashaColors.primaryGlow
                                        else Color.Transparent,
                                    )
                                    .border(
                                        2.dp,
                                        if (active) PashaColors.primaryGlow
                                        else PashaColors.borderStrong,
                                        CircleShape,
                                    ),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))

                // ── Protection ─────────────────────────────────────
                Text(
                    text = stringResource(R.string.settings_protection).uppercase(),
                    color = PashaColors.mutedForeground,
                    letterSpacing = 2.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(10.dp))
                // Both switches share one glass container with a divider between them, so they
                // read as a single grouped card rather than two separate cards.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pashaGlassLite(RoundedCornerShape(18.dp)),
                ) {
                    // The kill switch value and callback pass straight through. This row only
                    // reports the change, and the caller decides what the setting does.
                    ProtectionToggleRow(
                        label = stringResource(R.string.kill_switch),
                        hint = stringResource(R.string.kill_switch_hint),
                        checked = killSwitch,
                        onCheckedChange = onToggleKillSwitch,
                        testTag = "settings_kill_switch_toggle",
                    )
                    HorizontalDivider(color = PashaColors.border)
                    // The DNS leak row uses the same shared row with its own flag, callback and
                    // test tag.
                    ProtectionToggleRow(
                        label = stringResource(R.string.dns_leak_protection),
                        hint = stringResource(R.string.dns_leak_hint),
                        checked = dnsBlock,
                        onCheckedChange = onToggleDnsBlock,
                        testTag = "settings_dns_toggle",
                    )
                }

                Spacer(Modifier.height(18.dp))
                // The guide card takes only the settings callback, so it shows the same text
                // whether the in-app kill switch is on or off.
                KillSwitchGuideCard(onOpenAndroidVpnSettings)

                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // App name and version come from AppConfig, not from the build.
                    Text(
                        text = "${AppConfig.APP_NAME} v${AppConfig.APP_VERSION}",
                        color = PashaColors.mutedForeground,
                        fontSize = 12.sp,
                    )
                    // Shows nothing when deviceId is null. Otherwise it drops a leading "pd_" if
                    // one is there and keeps at most 8 characters, so "pd_abcdef123456" becomes
                    // "Device abcdef12" and an id shorter than 8 characters shows whole.
                    Text(
                        text = deviceId
                            ?.let { "Device ${it.removePrefix("pd_").take(8)}" }
                            .orEmpty(),
                        color = PashaColors.mutedForeground,
                        fontSize = 12.sp,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * Draws one labelled switch row with a hint line below the label. It holds no state, so checked
 * must come from the caller and change only when the caller feeds back the new value.
 */
@Composable
fun ProtectionToggleRow(
    label: String,
    hint: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String,
) {
    // The whole row is clickable and sends the inverse of the current value, so checked=false
    // sends true. Tapping the label or hint acts the same as tapping the switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label and hint take all the width the switch does not need, so long
        // hints wrap instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = PashaColors.foreground, fontWeight = FontWeight.SemiBold)
            Text(text = hint, color = PashaColors.mutedForeground, fontSize = 12.sp)
        }
        // The Switch is controlled: its position follows only the checked argument and snaps back
        // if the caller ignores onCheckedChange. Its own taps call the same callback directly with
        // the new value.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = PashaColors.success,
                uncheckedThumbColor = PashaColors.mutedForeground,
                uncheckedTrackColor = PashaColors.muted,
                uncheckedBorderColor = PashaColors.borderStrong,
            ),
        )
    }
}

/**
 * Amber guide card explaining how to enable the Android-level VPN lockdown
 * ("Always-on VPN" + "Block connections without VPN") and linking to
 * the system VPN settings.
 */
@Composable
fun KillSwitchGuideCard(
    onOpenAndroidVpnSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The warning-tinted glass border and the 0.08-alpha warning background come before the
    // padding, so they cover the whole card and the 16dp padding only insets the icon and text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pashaGlass(
                RoundedCornerShape(18.dp),
                PashaColors.warning.copy(alpha = 0.55f),
            )
            .background(PashaColors.warning.copy(alpha = 0.08f))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // the title beside it carries the meaning. The 2dp top padding lines the icon up with the
        // first text line under Alignment.Top.
        Icon(
            imageVector = Icons.Rounded.Security,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(20.dp),
            tint = PashaColors.warning,
        )
        // weight(1f) gives the text column the width left after the icon, so the long guide body
        // wraps inside the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.ks_guide_title),
                color = PashaColors.foreground,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.ks_guide_body),
                color = PashaColors.mutedForeground,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.ks_guide_step1),
                color = PashaColors.mutedForeground,
                fontSize = 12.sp,
            )
            Text(
                text = stringResource(R.string.ks_guide_step2),
                color = PashaColors.mutedForeground,
                fontSize = 12.sp,
            )
            // Only the third step uses the foreground color and semibold weight, unlike the two
            // muted steps above it, so the final instruction stands out.
            Text(
                text = stringResource(R.string.ks_guide_step3),
                color = PashaColors.foreground,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            // The button only calls onOpenAndroidVpnSettings, and the caller opens the system
            // screen. Its test tag lets UI tests trigger it.
            Button(
                onClick = onOpenAndroidVpnSettings,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = PashaColors.primary,
                    contentColor = Color.White,
                ),
                modifier = Modifier.testTag("open_vpn_settings_button"),
                content = SettingsSheetParts.openVpnSettingsLabel,
            )
        }
    }
}

/*
 * Builds the About page as one vertically scrolling Compose column with a header, a brand card, a
 * list of tappable support links and a privacy card. Its data comes from the VpnUiState passed in
 * (Pro status, plan and device ID), from AppConfig and from string resources. The screen keeps no
 * state of its own beyond the scroll position. Every link tap goes to the caller through
 * onOpenUrl, so opening the target happens outside this file. SupportLinkRow is the shared card
 * layout that each of the four links uses.
 */
package com.brasania.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Podcasts
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.R
import com.brasania.vpn.config.AppConfig
import com.brasania.vpn.domain.ProCore
import com.brasania.vpn.ui.components.AppHeader
import com.brasania.vpn.ui.components.PashaWordmark
import com.brasania.vpn.ui.components.ShieldLogo
import com.brasania.vpn.ui.theme.PashaColors
import com.brasania.vpn.ui.theme.pashaGlass
import com.brasania.vpn.ui.viewmodel.VpnUiState
import java.util.Locale

/**
 * Creator credit, the support links and the privacy stance.
 */
@Composable
fun AboutScreen(
    state: VpnUiState,
    onOpenUrl: (String) -> Unit,
    onNavigatePro: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scrolling is applied before the padding, so the 112dp bottom padding sits inside the
    // scrollable content. This lets the last card scroll up by that much past the bottom edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 112.dp),
    ) {
        // The header's Pro badge and its two callbacks are passed straight through, so the header
        // redraws whenever state.pro.active changes.
        AppHeader(
            isPro = state.pro.active,
            onOpenSettings = onOpenSettings,
            onGoPro = onNavigatePro,
            title = stringResource(R.string.about_title),
            subtitle = stringResource(R.string.about_subtitle),
        )

        // The 20dp horizontal padding applies only to the cards below, so the header above keeps
        // the full width. spacedBy puts 20dp between the brand card, the link list and the privacy
        // card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Hero brand mark
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .pashaGlass(RoundedCornerShape(28.dp))
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This column stacks logo, wordmark, tagline, credit and version centred inside
                // the card. The fixed Spacers set the gaps between them instead of an arrangement,
                // so each gap can differ (14, 4, 16, 4 dp).
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ShieldLogo(modifier = Modifier.height(78.dp))
                    Spacer(Modifier.height(14.dp))
                    PashaWordmark(fontSize = 23.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.about_tagline),
                        fontSize = 13.sp,
                        color = PashaColors.mutedForeground,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = buildAnnotatedString {
                            // The lead-in text takes the Text's muted colour. The span below
                            // overrides the colour and weight for the name only.
                            append("Created by ")
                            withStyle(
                                SpanStyle(
                                    color = PashaColors.foreground,
                                    fontWeight = FontWeight.Bold,
                                ),
                            ) {
                                append("Jordan Avery")
                            }
                        },
                        fontSize = 14.sp,
                        color = PashaColors.mutedForeground,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The version number is filled into a localized format string, so translations
                    // control where the number appears.
                    Text(
                        text = stringResource(
                            R.string.about_version_fmt,
                            AppConfig.APP_VERSION,
                        ),
                        fontSize = 12.sp,
                        color = PashaColors.mutedForeground,
                    )
                }
            }

            // Support links
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Locale.ROOT keeps the uppercasing independent of the device language.
                // Language-specific case rules, such as Turkish dotted and dotless i, would
                // otherwise change the header's letters.
                Text(
                    text = stringResource(R.string.about_support_header).uppercase(Locale.ROOT),
                    modifier = Modifier.padding(start = 4.dp),
                    color = PashaColors.mutedForeground,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 3.sp,
                )
                // Each link row gets a distinct testTag, so UI tests can find and tap a single
                // link without relying on its translated title.
                SupportLinkRow(
                    icon = Icons.Rounded.Podcasts,
                    title = stringResource(R.string.about_whatsapp_channel),
                    subtitle = stringResource(R.string.about_whatsapp_channel_sub),
                    accentColor = PashaColors.success,
                    onClick = { onOpenUrl("https://whatsapp.com/channel/CHANNEL_ID") },
                    testTag = "link_whatsapp_channel",
                )
                // The chat target is chosen when the row is tapped, from the state of the latest
                // composition. Pro users get the support URL, built from their plan's display name
                // and device ID. Everyone else gets the URL for requesting a Pro code, built from
                // the device ID alone.
                SupportLinkRow(
                    icon = Icons.Rounded.ChatBubbleOutline,
                    title = stringResource(R.string.about_whatsapp_chat),
                    subtitle = "+15550100123",
                    accentColor = PashaColors.success,
                    onClick = {
                        val url = if (state.pro.active) {
                            AppConfig.Links.whatsappProSupportUrl(
                                planName = ProCore.planDisplayName(state.pro.plan),
                                deviceId = state.deviceId,
                            )
                        } else {
                            AppConfig.Links.whatsappProCodeUrl(deviceId = state.deviceId)
                        }
                        onOpenUrl(url)
                    },
                    testTag = "link_whatsapp_chat",
                )
                // These last two rows use primaryGlow instead of success, which gives the social
                // and web links a different accent from the two WhatsApp rows above.
                SupportLinkRow(
                    icon = Icons.Rounded.Share,
                    title = stringResource(R.string.about_facebook),
                    subtitle = "Jordan Avery",
                    accentColor = PashaColors.primaryGlow,
                    onClick = { onOpenUrl("https://www.facebook.com/JordanAvery") },
                    testTag = "link_facebook",
                )
                SupportLinkRow(
                    icon = Icons.Rounded.Language,
                    title = stringResource(R.string.about_website),
                    subtitle = "vpn-app.example",
                    accentColor = PashaColors.primaryGlow,
                    onClick = { onOpenUrl("https://vpn-app.example/") },
                    testTag = "link_website",
                )
            }

            // Privacy stance.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pashaGlass(RoundedCornerShape(28.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The icon is decorative (contentDescription null) because the header text
                    // beside it carries the meaning.
                    Icon(
                        imageVector = Icons.Rounded.VerifiedUser,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = PashaColors.success,
                    )
                    Text(
                        text = stringResource(R.string.about_privacy_header),
                        color = PashaColors.foreground,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Text(
                    text = stringResource(R.string.about_privacy_1),
                    fontSize = 13.sp,
                    color = PashaColors.mutedForeground,
                )
                Text(
                    text = stringResource(R.string.about_privacy_2),
                    fontSize = 13.sp,
                    color = PashaColors.mutedForeground,
                )
                // The device ID is shortened for display. For example, "pd_3f9a1c7e22" loses its
                // "pd_" prefix, is cut to "3f9a1c7e" and becomes " (3f9a1c7e)". An ID without the
                // prefix is only cut to its first 8 characters. A null ID yields an empty string
                // through orEmpty, so no parentheses appear.
                val deviceHint = state.deviceId
                    ?.removePrefix("pd_")
                    ?.take(8)
                    ?.let { " ($it)" }
                    .orEmpty()
                // The hint goes directly after "device ID", and its leading space is part of the
                // hint. With no ID the sentence reads cleanly as "device ID, nothing else."
                Text(
                    text = "Pro codes are tied to an anonymous device ID$deviceHint, " +
                        "nothing else.",
                    fontSize = 13.sp,
                    color = PashaColors.mutedForeground,
                )
            }
        }
    }
}

/**
 * Draws one tappable link card: a tinted circular icon badge, a title and subtitle, and a trailing
 * open-in-new icon. The caller decides what the tap does through onClick.
 */
@Composable
private fun SupportLinkRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    accentColor: Color,
    onClick: () -> Unit,
    testTag: String,
) {
    // clickable comes before padding, so the whole card, including its 16dp inset, responds to
    // taps. The test tag is attached to the same row, so a test click hits this handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pashaGlass(RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .padding(16.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The badge background is the accent colour at 15% opacity, and the icon inside uses the
        // full accent colour. Both shades therefore come from the single accentColor argument.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(accentColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = accentColor,
            )
        }
        // weight(1f) gives the text column all the width left after the badge and the trailing
        // icon. This keeps the trailing icon pinned to the end, and a long title cannot push it
        // off the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = PashaColors.foreground,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = subtitle,
                fontSize = 13.sp,
                color = PashaColors.mutedForeground,
            )
        }
        // The AutoMirrored icon flips horizontally in right-to-left layouts, so its arrow points
        // the right way for those languages.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = PashaColors.mutedForeground,
        )
    }
}

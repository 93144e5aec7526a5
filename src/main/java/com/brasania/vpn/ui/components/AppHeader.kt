/*
 * Draws a stateless, full-width top bar with an identity area on the left and an action cluster on
 * the right. The left side shows either the logo and wordmark, which can be made tappable, or a
 * one-line title with an optional subtitle. The left side takes weight 1f, so it gets only the
 * leftover width and ellipsizes instead of pushing the actions off screen. The right side shows a
 * Pro pill when isPro is true, otherwise a Go Pro pill unless hidden, and then a settings button
 * that is always present. Every tap is forwarded to a callback supplied by the caller.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.R
import com.brasania.vpn.ui.theme.PashaColors
import com.brasania.vpn.ui.theme.pashaGlass

/**
 * brand selects the left content. title and subtitle are read only when brand is false, and
 * onBrandClick only when brand is true.
 */
@Composable
fun AppHeader(
    isPro: Boolean,
    onOpenSettings: () -> Unit,
    onGoPro: () -> Unit,
    brand: Boolean = false,
    title: String? = null,
    subtitle: String? = null,
    hideGoProButton: Boolean = false,
    onBrandClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so its own size or padding goes outside the header's
    // fillMaxWidth and 20dp/14dp padding. SpaceBetween pins the action cluster to the trailing
    // edge.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (brand) {
            // clip comes before clickable so the ripple stays inside the 12dp rounded shape.
            // then() adds clickable only when a handler is given, so with a null onBrandClick the
            // brand row ignores taps. The 4dp vertical padding comes after clickable, so it lies
            // inside the touch area.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .then(
                        if (onBrandClick != null) Modifier.clickable(onClick = onBrandClick)
                        else Modifier,
                    )
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShieldLogo(modifier = Modifier.height(34.dp))
                Spacer(Modifier.width(10.dp))
                PashaWordmark()
            }
        } else {
            // The 8dp end padding keeps a gap between long titles and the action pills.
            Column(
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null title becomes an empty string, so the Text is still composed. maxLines 1
                // with Ellipsis cuts an overlong title to one line ending in an ellipsis.
                Text(
                    text = title ?: "",
                    color = PashaColors.foreground,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null, empty or whitespace-only subtitle leaves out the second line entirely.
                // Inside the branch, the check smart-casts subtitle to non-null.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = PashaColors.mutedForeground,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isPro wins over hideGoProButton. A Pro user always sees the status pill, and
            // hideGoProButton has an effect only when isPro is false.
            if (isPro) {
                // The Pro pill is clickable too and calls the same onGoPro as the Go Pro pill, so
                // the caller must handle taps from both states in one callback. The tint uses the
                // success colour at 12% alpha for the fill and 32% for the border.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(PashaColors.success.copy(alpha = 0.12f))
                        .border(1.dp, PashaColors.success.copy(alpha = 0.32f), CircleShape)
                        .clickable(onClick = onGoPro)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("pro_status_pill"),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the badge text next to it
                    // carries the meaning.
                    Icon(
                        imageVector = Icons.Rounded.WorkspacePremium,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = PashaColors.success,
                    )
                    Text(
                        text = stringResource(R.string.pro_badge),
                        color = PashaColors.success,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                }
            } else {
                // When the pill is hidden, no placeholder is drawn, so the settings button stands
                // alone at the trailing edge.
                if (!hideGoProButton) {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(PashaColors.primary)
                            .clickable(onClick = onGoPro)
                            .padding(horizontal = 16.dp, vertical = 9.dp)
                            .testTag("go_pro_pill"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(R.string.go_pro),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // size fixes the visible circle at 48dp. minimumInteractiveComponentSize keeps the
            // touch target at least the platform minimum if that is larger.
            Box(
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(48.dp)
                    .pashaGlass(CircleShape, PashaColors.borderStrong)
                    .clickable(onClick = onOpenSettings)
                    .testTag("settings_button"),
                contentAlignment = Alignment.Center,
            ) {
                // This is an icon-only button, so its content description is the only label
                // accessibility services get.
                Icon(
                    imageVector = Icons.Outlined.Tune,
                    contentDescription = stringResource(R.string.cd_settings),
                    modifier = Modifier.size(20.dp),
                    tint = PashaColors.foreground,
                )
            }
        }
    }
}

/*
 * Supplies fixed composable pieces for a settings sheet: a drag handle, a close icon and a label
 * row for opening VPN settings. Each piece is a lambda held in a val of one object, so callers
 * pass the same instance into slot parameters rather than building new lambdas.
 */
package com.brasania.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.R
import com.brasania.vpn.ui.theme.PashaColors

internal object SettingsSheetParts {
    /**
     * Padding comes before size, so the pill is 48×5 dp while the box takes 25 dp of height (12 +
     * 5 + 8). Clip and background come after size, so only the pill is tinted.
     */
    internal val dragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp)
                .size(48.dp, 5.dp).clip(CircleShape)
                .background(PashaColors.borderStrong)
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(R.string.cd_close_settings),
            tint = PashaColors.mutedForeground
        )
    }

    /**
     * The RowScope receiver means it only fits a row-shaped slot, such as button content. The icon
     * has no description because the text already labels it.
     */
    internal val openVpnSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.open_vpn_settings),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(
            Modifier.size(6.dp)
        )
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}

/*
 * Provides fixed composable pieces for an update dialog: a framed download icon, a centered title,
 * and labels for the later and update-now buttons. Each piece is a lambda stored in a val of one
 * object. The two label lambdas take a RowScope receiver, so they go into row-shaped slots such as
 * button content.
 */
package com.brasania.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.R
import com.brasania.vpn.ui.theme.PashaColors

internal object UpdateDialogParts {
    /**
     * Clip and border use the same 16 dp corner shape, so the outline follows the clipped edge.
     * The fill is primary at 12% alpha and the border is primary at 25%.
     */
    internal val icon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    PashaColors.primary
                        .copy(alpha = 0.12f)
                )
                .border(
                    1.dp,
                    PashaColors.primary.copy(alpha = 0.25f),
                    RoundedCornerShape(16.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // At 28 dp inside the 56 dp box, the centered icon leaves 14 dp on each side. It has
            // no description, so it is decorative.
            Icon(
                imageVector = Icons.Rounded.Download,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = PashaColors.primaryGlow
            )
        }
    }

    /**
     * fillMaxWidth is what lets the center alignment show. Without it the Text wraps its content
     * and has no extra width to center within.
     */
    internal val title: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.update_title),
            modifier = Modifier.fillMaxWidth(),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update_later),
            color = PashaColors.mutedForeground
        )
    }

    /**
     * Here the icon comes before the text, the reverse of the settings label. The 6 dp spacer
     * separates them.
     */
    internal val updateNowLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(
            Modifier.size(6.dp)
        )
        Text(
            text = stringResource(R.string.update_now),
            fontWeight = FontWeight.SemiBold
        )
    }
}

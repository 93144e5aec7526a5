package com.brasania.vpn.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.brasania.vpn.model.ReleaseInfo
import com.brasania.vpn.ui.theme.PashaColors

/** Offers a newer release: "Update now" opens its download, "Later" skips this version. */
@Composable
fun UpdateDialog(
    release: ReleaseInfo,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = UpdateDialogParts.icon,
        title = UpdateDialogParts.title,
        text = {
            Text(
                listOfNotNull(release.version, release.notes).joinToString("\n"),
                color = PashaColors.mutedForeground,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("update_notes"),
            )
        },
        confirmButton = {
            Button(
                onClick = onUpdateNow,
                colors = ButtonDefaults.buttonColors(containerColor = PashaColors.primary, contentColor = Color.White),
                modifier = Modifier.testTag("update_now"),
                content = UpdateDialogParts.updateNowLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onLater, modifier = Modifier.testTag("update_later"), content = UpdateDialogParts.laterLabel)
        },
        containerColor = PashaColors.surface,
        modifier = Modifier.testTag("update_dialog"),
    )
}

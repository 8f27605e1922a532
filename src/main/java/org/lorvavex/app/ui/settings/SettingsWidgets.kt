package org.lorvavex.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconSwitch

/**
 * A captioned input in its own rounded card: [label] above, the field below.
 * [password] hides the typed text.
 */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
) {
    val colors = Falcon.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = colors.textSecondary, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surfaceSecondary),
        ) {
            SettingsField(
                value = value,
                onValueChange = onValueChange,
                placeholder = placeholder,
                keyboard = keyboardType,
                password = password,
                showDivider = false,
            )
        }
    }
}

/** The screen's main action: a full-width primary capsule with a spinner while [busy]. */
@Composable
fun ActionButton(
    text: String,
    enabled: Boolean,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    CapsuleButton(
        text = text,
        onClick = onClick,
        style = CapsuleStyle.Primary,
        busy = busy,
        enabled = enabled && !busy,
    )
}

/** The blocked-account note (see [accountBlockedNote]) shown as a tinted card. */
@Composable
fun BlockedNote(text: String) {
    val colors = Falcon.colors
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surfaceSecondary)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = colors.dangerText,
        style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    )
}

/** A small rounded count pill with an optional trailing mark, for the end of a row. */
@Composable
fun SettingsPill(text: String, trailing: @Composable () -> Unit = {}) {
    val colors = Falcon.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.surfaceTertiary)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
        trailing()
    }
}

/** The settings on/off switch. */
@Composable
fun Toggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    FalconSwitch(checked = checked, onCheckedChange = onCheckedChange)
}

/**
 * A modal top bar: Cancel on the left, the [title] centred, and the [actionTitle]
 * action on the right, enabled by [actionEnabled].
 */
@Composable
fun ActionTopBar(
    title: String,
    onCancel: () -> Unit,
    actionTitle: String,
    actionEnabled: Boolean,
    onAction: () -> Unit,
) {
    val colors = Falcon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsBarAction(androidx.compose.ui.res.stringResource(org.lorvavex.app.R.string.action_cancel), onClick = onCancel)
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            maxLines = 1,
        )
        SettingsBarAction(actionTitle, enabled = actionEnabled, onClick = onAction)
    }
}

/** Opens the system share sheet with plain [text]. */
fun shareText(context: Context, text: String, chooserTitle: String? = null) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    val chooser = Intent.createChooser(send, chooserTitle)
    // Started from non-activity contexts too (mini apps), so it needs its own task then.
    if (context !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(chooser) }
}

/** A note above the sound list while the phone's ringer is silent or on vibrate. */
@Composable
fun NotificationVolumeOffHint() {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        BlockedNote(androidx.compose.ui.res.stringResource(org.lorvavex.app.R.string.notif_volume_off))
    }
}

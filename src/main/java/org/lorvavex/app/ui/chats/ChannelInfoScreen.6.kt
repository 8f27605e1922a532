package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.FalconSubmenu

/**
 * Sound card with its mute menu. The open state is owned by the caller, and onPick receives a
 * duration in seconds.
 */
@Composable
private fun SoundTile(
    admin: Boolean,
    muted: Boolean,
    mutedUntil: String,
    compact: Boolean,
    open: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
    modifier: Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val a11y = stringResource(
        if (muted) R.string.chinfo_sound_on_a11y else R.string.chinfo_sound_off_a11y,
    )
    Box(modifier) {
        // The card anchors the menu; its bell is crossed out while muted.
        ChannelActionCard(
            icon = if (muted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
            title = stringResource(
                if (admin) R.string.chinfo_admin_sound else R.string.chinfo_action_sound,
            ),
            modifier = Modifier.fillMaxWidth().testTag("channel.action.sound"),
            a11yLabel = a11y,
            active = admin,
            compact = compact,
            onClick = { onOpen() },
        )
        FalconMenu(open = open, onDismiss = onDismiss) {
            // Uses the first configured locale, falling back to the JVM default when the
            // configuration's list is empty.
            val locale = context.resources.configuration.locales
                .takeIf { !it.isEmpty }?.get(0) ?: Locale.getDefault()
            // A label is only built while muted; when it comes back null, neither the header nor
            // its divider is shown.
            val until = if (muted) channelMutedUntilLabel(mutedUntil, locale) else null
            if (until != null) {
                Text(
                    stringResource(R.string.chinfo_sound_until, until),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("sound.until"),
                    color = colors.textSecondary,
                    style = FalconType.footnote,
                )
                // Separates the mute-until header from the actions and appears only together with
                // it.
                FalconMenuSection()
            }
            // The entries depend on the mute state; any item with no branch below renders nothing.
            channelSoundMenu(muted).forEach { item ->
                when (item) {
                    ChannelSoundItem.MuteFor -> FalconSubmenu(
                        stringResource(R.string.chinfo_sound_mute_for),
                        Icons.Outlined.Timer,
                        modifier = Modifier.testTag(item.tag),
                    ) {
                        // Any span other than Mute1h and Mute8h gets the two-day label, so a new
                        // span needs its own branch here.
                        channelMuteSpans.forEach { span ->
                            FalconMenuItem(
                                when (span) {
                                    ChannelSoundItem.Mute1h -> stringResource(R.string.mute_1h)
                                    ChannelSoundItem.Mute8h -> stringResource(R.string.mute_8h)
                                    else -> stringResource(R.string.mute_2d)
                                },
                                onClick = {
                                    onPick(span.seconds)
                                },
                                modifier = Modifier.testTag(span.tag),
                            )
                        }
                    }
                    ChannelSoundItem.MuteForever -> FalconMenuItem(
                        stringResource(R.string.chinfo_sound_mute_off),
                        Icons.Filled.NotificationsOff,
                        onClick = { onPick(item.seconds) },
                        modifier = Modifier.testTag(item.tag),
                    )
                    // Unmute always passes 0 seconds rather than its own seconds value.
                    ChannelSoundItem.Unmute -> FalconMenuItem(
                        stringResource(R.string.chinfo_sound_unmute),
                        Icons.Filled.Notifications,
                        onClick = {
                            onPick(0)
                        },
                        modifier = Modifier.testTag(item.tag),
                    )
                    else -> Unit
                }
            }
        }
    }
}

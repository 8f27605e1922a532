/*
 * Wraps a chat row in `SwipeRevealRow` with three actions in a fixed order: pin, mute, then
 * archive.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow

/**
 * Swipe actions of a chat row: pin toggle, mute forever (-1, as the context menu passes it) and
 * archive toggle, revealed behind [content].
 */
@Composable
fun ChatSwipeActions(
    content: @Composable () -> Unit,
    onTogglePin: () -> Unit,
    onSetMute: (Int) -> Unit,
    onArchive: () -> Unit,
) {
    val colors = Falcon.colors
    // Pin and archive hand over their callbacks directly, while mute is wrapped to always pass -1.
    // `chatRowPadding` gives the swiped content the same vertical room as the list's rows.
    SwipeRevealRow(
        actions = listOf(
            SwipeAction(stringResource(R.string.chat_swipe_pin), Icons.Outlined.PushPin, colors.chatsGold, onTogglePin),
            SwipeAction(stringResource(R.string.chat_swipe_mute), Icons.Outlined.NotificationsOff, colors.chatsTextSecondary) { onSetMute(-1) },
            SwipeAction(stringResource(R.string.chat_swipe_archive), Icons.Outlined.Archive, colors.textTertiary, onArchive),
        ),
        contentPadding = chatRowPadding,
        content = content,
    )
}

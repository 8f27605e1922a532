/*
 * Builds a long-press menu of chat actions whose labels and icons depend on the current user's
 * view of the chat, and reports each choice back through the caller's callbacks. Pin, mute and
 * archive state are read once per composition for the given user id, and each of them picks
 * between two labels, two icons or two kinds of item. Every item calls onDismiss before its action
 * callback, so the menu closes before the action runs. Nothing is changed here: adding, removing
 * and toggling are all left to the callbacks.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.FolderIcons
import org.lorvavex.app.data.isArchived
import org.lorvavex.app.data.isMuted
import org.lorvavex.app.data.isPinned
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.FalconSubmenu

/**
 * Context menu for a chat row: pinned toggle, mute submenu, folder
 * assignment, archive toggle and a destructive delete action.
 *
 * Dismiss happens via each item's `onClick`.
 */
@Composable
fun ChatContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    chat: Chat,
    myId: String,
    folders: List<ChatFolder>,
    onTogglePin: () -> Unit,
    onMute: (untilSec: Int) -> Unit,
    onToggleFolder: (ChatFolder) -> Unit,
    onToggleArchive: () -> Unit,
    onDelete: () -> Unit,
) {
    // These flags are computed against myId, so the same chat can show pin, unpin, mute or unmute
    // differently for different users.
    val pinned = chat.isPinned(myId)
    val muted = chat.isMuted(myId)
    val archived = chat.isArchived(myId)

    FalconMenu(expanded = expanded, onDismiss = onDismiss) {
        // ── 1. Open actions ──────────────────────────────────────────────
        FalconMenuItem(
            title = stringResource(if (pinned) R.string.chat_menu_unpin else R.string.chat_menu_pin),
            icon = if (pinned) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin,
            onClick = {
                onDismiss()
                onTogglePin()
            },
        )

        // A muted chat gets a single unmute item that sends 0. An unmuted chat gets a submenu of
        // durations instead, so both can never show at once.
        if (muted) {
            FalconMenuItem(
                title = stringResource(R.string.chat_menu_unmute),
                icon = Icons.Outlined.Notifications,
                onClick = {
                    onDismiss()
                    onMute(0)
                },
            )
        } else {
            FalconSubmenu(
                title = stringResource(R.string.chat_menu_mute),
                icon = Icons.Outlined.NotificationsOff,
            ) {
                // Durations are passed in seconds: 3600 is 1 hour, 28800 is 8 × 3600 (8 hours) and
                // 172800 is 48 × 3600 (2 days).
                FalconMenuItem(
                    title = stringResource(R.string.mute_1h),
                    icon = null,
                    onClick = { onDismiss(); onMute(3600) },
                )
                FalconMenuItem(
                    title = stringResource(R.string.mute_8h),
                    icon = null,
                    onClick = { onDismiss(); onMute(28800) },
                )
                FalconMenuItem(
                    title = stringResource(R.string.mute_2d),
                    icon = null,
                    onClick = { onDismiss(); onMute(172800) },
                )
                // The forever option sends -1, which is kept apart from the 0 that the unmute item
                // sends.
                FalconMenuItem(
                    title = stringResource(R.string.mute_forever),
                    icon = null,
                    onClick = { onDismiss(); onMute(-1) },
                )
            }
        }

        // With an empty folder list the folder submenu is left out entirely, rather than shown
        // with no entries.
        if (folders.isNotEmpty()) {
            FalconSubmenu(
                title = stringResource(R.string.chat_menu_folders),
                icon = Icons.Outlined.Folder,
            ) {
                folders.forEach { folder ->
                    val already = folder.chatIds.contains(chat.id)
                    // A check mark replaces the folder's own icon when chat.id is already in that
                    // folder's chatIds. The click is the same in both cases, so whether to add or
                    // remove is decided by onToggleFolder.
                    FalconMenuItem(
                        title = folder.name,
                        icon = if (already) Icons.Rounded.Check else FolderIcons.vector(folder.icon),
                        onClick = { onDismiss(); onToggleFolder(folder) },
                    )
                }
            }
        }

        // This separator closes the first group, so archive sits in its own section.
        FalconMenuSection()

        // ── 2. State actions ─────────────────────────────────────────────
        FalconMenuItem(
            title = stringResource(
                if (archived) R.string.chat_menu_unarchive else R.string.chat_menu_archive,
            ),
            icon = if (archived) Icons.Outlined.Unarchive else Icons.Outlined.Archive,
            onClick = { onDismiss(); onToggleArchive() },
        )

        // This separator sets delete apart as the last item, and it is the only item marked
        // destructive.
        FalconMenuSection()

        // ── 3. Destructive ───────────────────────────────────────────────
        FalconMenuItem(
            title = stringResource(R.string.chat_menu_delete),
            icon = Icons.Outlined.Delete,
            onClick = { onDismiss(); onDelete() },
            destructive = true,
        )
    }
}

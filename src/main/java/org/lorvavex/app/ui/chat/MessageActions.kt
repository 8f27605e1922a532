/*
 * Turns each MessageMenuItem into what a message menu shows: a stable string tag, a 20 dp icon, a
 * localized title and a danger flag. It also decides whether a GIF message can be bookmarked and
 * shows the delete confirmation dialog. The icon and title lookups are `when` expressions with no
 * `else` branch, so a new MessageMenuItem entry will not compile until both handle it. The dialog
 * reports the user's choice only through its callbacks, and every button calls onDismiss before
 * the action callback.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon

/** Stable key for a menu entry, e.g. `msgmenu.reply`. */
fun MessageMenuItem.tag(): String = "msgmenu." + name.replaceFirstChar { it.lowercase() }

/** Unpin uses a drawable; every other item uses a Material vector (Forward is the mirrored reply arrow). */
@Composable
fun MenuItemIcon(item: MessageMenuItem, tint: Color, modifier: Modifier = Modifier) {
    // Unpin is drawn from a drawable rather than a Material vector, and the early return skips the
    // vector lookup below.
    if (item == MessageMenuItem.Unpin) {
        Icon(
            painter = painterResource(R.drawable.ic_pin_slash),
            contentDescription = null,
            modifier = modifier.size(20.dp),
            tint = tint,
        )
        return
    }
    // Each branch yields a vector paired with a flag saying whether to flip it horizontally.
    val (vector, mirrored) = when (item) {
        MessageMenuItem.Reply -> Icons.AutoMirrored.Outlined.Reply to false
        MessageMenuItem.Copy -> Icons.Outlined.ContentCopy to false
        MessageMenuItem.Edit -> Icons.Outlined.Edit to false
        MessageMenuItem.Pin, MessageMenuItem.Unpin -> Icons.Outlined.PushPin to false
        // Forward has no icon of its own, so it reuses the reply arrow with the mirror flag set,
        // which gives an arrow pointing the other way.
        MessageMenuItem.Forward -> Icons.AutoMirrored.Outlined.Reply to true
        MessageMenuItem.SaveGif -> Icons.Outlined.BookmarkBorder to false
        MessageMenuItem.UnsaveGif -> Icons.Outlined.BookmarkRemove to false
        MessageMenuItem.Delete, MessageMenuItem.RemoveFromGroup, MessageMenuItem.Discard ->
            Icons.Outlined.Delete to false
        MessageMenuItem.DeleteForMe -> Icons.Outlined.VisibilityOff to false
        MessageMenuItem.Report -> Icons.Outlined.Report to false
        MessageMenuItem.Select -> Icons.Outlined.CheckCircle to false
        MessageMenuItem.Readers -> Icons.Outlined.Visibility to false
        MessageMenuItem.ReadTime -> Icons.Outlined.Schedule to false
        MessageMenuItem.Comments -> Icons.Outlined.ChatBubbleOutline to false
        MessageMenuItem.SelectAll -> Icons.Outlined.CheckCircle to false
        MessageMenuItem.Retry -> Icons.Outlined.Refresh to false
        MessageMenuItem.SaveMedia -> Icons.Outlined.Download to false
        MessageMenuItem.CopyLink -> Icons.Outlined.Link to false
    }
    // The flip is applied after sizing, and scale(-1f, 1f) mirrors the icon about its center, so
    // its bounds stay 20 dp.
    Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = modifier.size(20.dp).then(if (mirrored) Modifier.scale(-1f, 1f) else Modifier),
        tint = tint,
    )
}

/** Localized title for a menu entry. */
@Composable
fun menuItemTitle(
    item: MessageMenuItem,
    channel: Boolean,
    albumCount: Int,
    saveCount: Int = 0,
    saveVideo: Boolean = false,
): String = when (item) {
    MessageMenuItem.Reply -> stringResource(R.string.chat_reply)
    // In a channel, Copy uses a different string from the one in an ordinary chat.
    MessageMenuItem.Copy -> stringResource(if (channel) R.string.channel_copy_text else R.string.chat_copy)
    MessageMenuItem.Edit -> stringResource(R.string.chat_edit)
    MessageMenuItem.Pin -> stringResource(R.string.chat_pin)
    MessageMenuItem.Unpin -> stringResource(R.string.chat_unpin)
    MessageMenuItem.Forward -> stringResource(R.string.chat_forward)
    MessageMenuItem.SaveGif -> stringResource(R.string.chat_save_gif)
    MessageMenuItem.UnsaveGif -> stringResource(R.string.chat_unsave_gif)
    MessageMenuItem.Delete -> stringResource(R.string.chat_delete)
    MessageMenuItem.RemoveFromGroup -> stringResource(R.string.chat_remove_from_group)
    MessageMenuItem.DeleteForMe -> stringResource(R.string.chat_delete_for_me)
    MessageMenuItem.Report -> stringResource(R.string.chat_report)
    MessageMenuItem.Select -> stringResource(R.string.chat_select)
    // albumCount is passed twice: once to choose the plural form and once as the number put into
    // the text.
    MessageMenuItem.SelectAll -> pluralStringResource(R.plurals.msglayer_select_all, albumCount, albumCount)
    MessageMenuItem.Readers -> stringResource(R.string.chat_readers)
    MessageMenuItem.ReadTime -> stringResource(R.string.chat_read_time)
    MessageMenuItem.Discard -> stringResource(R.string.chat_discard)
    MessageMenuItem.Comments -> stringResource(R.string.channel_comments_menu)
    MessageMenuItem.Retry -> stringResource(R.string.chat_retry_send)
    // A multi-item count takes precedence over saveVideo. With saveCount 3 and saveVideo true the
    // title is the save-all string with 3. With saveCount 0 or 1 the title is the video string if
    // saveVideo is true and the photo string otherwise.
    MessageMenuItem.SaveMedia -> when {
        saveCount > 1 -> stringResource(R.string.msgmenu_save_all, saveCount)
        saveVideo -> stringResource(R.string.msgmenu_save_video)
        else -> stringResource(R.string.msgmenu_save_photo)
    }
    MessageMenuItem.CopyLink -> stringResource(R.string.msgmenu_copy_link)
}

/** Destructive entries, drawn in the danger color. */
val MessageMenuItem.danger: Boolean
    get() = this == MessageMenuItem.Delete || this == MessageMenuItem.RemoveFromGroup ||
        this == MessageMenuItem.DeleteForMe || this == MessageMenuItem.Report ||
        this == MessageMenuItem.Discard

/** The stored URL of a GIF message's file (`/uploads/...`), if this message can be bookmarked. */
fun Message.savableGif(): String? {
    // Only messages of type "gif" qualify; every other type yields null.
    if (type != "gif") return null
    // Only the first media entry is checked. Null is returned when the list is empty, when the
    // entry has no URL, or when the URL does not begin with "/uploads/", such as a full external
    // address.
    return media.firstOrNull()?.url?.takeIf { it.startsWith("/uploads/") }
}

/** Delete-for-everyone vs delete-for-me confirmation; pending messages get a simpler dialog. */
@Composable
fun DeleteMessageDialog(
    pending: Boolean,
    count: Int,
    canDeleteForEveryone: Boolean,
    onDismiss: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onDeleteForMe: () -> Unit,
    album: Boolean = false,
) {
    val colors = Falcon.colors
    // A pending message gets only a single confirm and a cancel button. Its confirm calls
    // onDeleteForEveryone, and canDeleteForEveryone is not consulted.
    if (pending) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.chat_pending_title)) },
            text = { Text(stringResource(R.string.chat_pending_body)) },
            confirmButton = {
                TextButton(onClick = { onDismiss(); onDeleteForEveryone() }) {
                    // The confirm label uses the danger color, matching the delete buttons of the
                    // full dialog below.
                    Text(stringResource(R.string.chat_pending_confirm), color = colors.danger)
                }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.chat_cancel)) } },
            containerColor = colors.surfaceSecondary,
        )
        return
    }
    // A count of 0 or 1 counts as a single message here.
    val many = count > 1
    // album takes priority over count: an album with count 4 gets the delete-selected title, not
    // the plural many-messages title.
    val title = when {
        album -> stringResource(R.string.msglayer_delete_selected)
        many -> stringResource(
            R.string.chat_delete_many_title,
            pluralStringResource(R.plurals.plural_messages, count, count),
        )
        else -> stringResource(R.string.chat_delete_one_title)
    }
    // The body depends only on many and canDeleteForEveryone, never on album. For example, count 3
    // with canDeleteForEveryone true picks the many-mine body, and count 1 with it false picks the
    // other body.
    val body = when {
        many && canDeleteForEveryone -> R.string.chat_delete_many_mine_body
        many -> R.string.chat_delete_many_other_body
        canDeleteForEveryone -> R.string.chat_delete_mine_body
        else -> R.string.chat_delete_other_body
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(stringResource(body)) },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // The delete-for-everyone button appears only when the caller allows it.
                if (canDeleteForEveryone) {
                    TextButton(onClick = { onDismiss(); onDeleteForEveryone() }) {
                        Text(stringResource(R.string.chat_delete_for_everyone), color = colors.danger)
                    }
                }
                // The delete-for-me button is always shown, so the dialog always offers at least
                // one delete action.
                TextButton(onClick = { onDismiss(); onDeleteForMe() }) {
                    Text(stringResource(R.string.chat_delete_for_me), color = colors.danger)
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.chat_cancel)) } },
        containerColor = colors.surfaceSecondary,
    )
}

/*
 * Draws the folder tabs and their overflow menu. The bar's items are the All entry followed by the
 * folders in order, so bar index i means `folders[i - 1]` and index 0 means no folder. The
 * selected id is turned into that index for the bar, and the bar's index is turned back into an id
 * for `onSelect`. The menu always offers folder management, and offers removal only while a folder
 * is selected.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInbox
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.FolderIcons
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FilterItem
import org.lorvavex.app.ui.common.GoldFilterBar

/**
 * Folder tabs above the chat list: "All" (null) then each folder, with their unread counts.
 * The trailing menu manages folders ([onAdd]) and removes the selected one ([onEdit]).
 */
@Composable
fun FolderBar(
    folders: List<ChatFolder>,
    selected: String?,
    totalUnread: Int,
    unreadFor: (ChatFolder) -> Int,
    onSelect: (String?) -> Unit,
    onAdd: () -> Unit,
    onEdit: (ChatFolder) -> Unit,
) {
    // Whether the overflow menu is open; this state is local to the bar.
    var menu by remember { mutableStateOf(false) }
    // All shows `totalUnread`, and each folder shows its own count from `unreadFor`.
    val items = listOf(FilterItem(stringResource(R.string.chats_filter_all), Icons.Outlined.AllInbox, count = totalUnread)) +
        folders.map { FilterItem(it.name, FolderIcons.vector(it.icon), count = unreadFor(it)) }
    // Example: if `selected` is the second folder's id, `indexOfFirst` gives 1 and `current` is 2;
    // a null or unknown id gives -1, so `current` is 0 and All is shown as selected.
    val current = folders.indexOfFirst { it.id == selected } + 1
    Row(
        modifier = Modifier.padding(start = 16.dp, end = 4.dp, bottom = 8.dp).testTag("chats.folders"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Index 0 maps back to null (All), and index 2 maps to `folders[1]`.
        GoldFilterBar(
            items = items,
            selected = current,
            onSelect = { i -> onSelect(if (i == 0) null else folders[i - 1].id) },
            modifier = Modifier.weight(1f),
        )
        Box {
            IconButton(onClick = { menu = true }, modifier = Modifier.testTag("chats.folders.menu")) {
                Icon(
                    Icons.Rounded.MoreVert,
                    contentDescription = stringResource(R.string.a11y_folders),
                    tint = Falcon.colors.chatsText,
                    modifier = Modifier.size(20.dp),
                )
            }
            FalconMenu(expanded = menu, onDismiss = { menu = false }) {
                // Each menu item closes the menu before it calls its callback.
                FalconMenuItem(stringResource(R.string.chats_filter_manage), Icons.Outlined.Edit, onClick = { menu = false; onAdd() })
                // `current - 1` is -1 while All is selected, so `getOrNull` hides the remove item.
                folders.getOrNull(current - 1)?.let { folder ->
                    FalconMenuItem(
                        stringResource(R.string.chats_folder_remove, folder.name),
                        Icons.Outlined.Delete,
                        onClick = { menu = false; onEdit(folder) },
                        destructive = true,
                    )
                }
            }
        }
    }
}

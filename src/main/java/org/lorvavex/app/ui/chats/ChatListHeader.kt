/*
 * Draws the chats search pill with a folder filter button and dropdown menu in its trailing slot.
 * The caller owns the query text and the selected folder id and passes them in; edits and choices
 * go back out through callbacks. The header itself only tracks whether the menu is open. A null
 * selection means no folder filter, and it drives both the icon tint and which menu entry shows as
 * checked.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInbox
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.FolderIcons
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.SearchPill

/**
 * Shared by the filter icon only; menu icons size themselves inside FalconMenuItem.
 */
private val FolderIconSize = 18.dp

/**
 * When the caller passes no focusRequester, the remembered default keeps one requester across
 * recompositions, so focus requests aren't lost between frames.
 */
@Composable
internal fun ChatsSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    folders: List<ChatFolder>,
    selected: String?,
    onSelectFolder: (String?) -> Unit,
    onManageFolders: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
    onFocusChange: (Boolean) -> Unit = {},
) {
    val colors = Falcon.colors
    // Menu visibility stays local and isn't hoisted; it resets whenever this composable leaves the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    val placeholder = stringResource(R.string.chats_search_placeholder)
    SearchPill(
        value = query,
        onValueChange = onQueryChange,
        placeholder = placeholder,
        modifier = modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        compactPlaceholder = stringResource(R.string.chats_search_placeholder_short),
        testTag = "chats.search",
        focusRequester = focusRequester,
        onFocusChange = onFocusChange,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A thin vertical rule that separates the text field from the filter button.
                Box(
                    Modifier
                        .width(1.dp)
                        .height(22.dp)
                        .background(colors.chatsDivider),
                )
                Box(contentAlignment = Alignment.TopStart) {
                    // A 40×42 dp hit area around the 18 dp icon, with no ripple (indication =
                    // null). A click only sets expanded to true and never toggles it; closing is
                    // left to the menu's dismiss handler and to the item handlers.
                    Box(
                        modifier = Modifier
                            .size(40.dp, 42.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                role = Role.Button,
                                onClickLabel = stringResource(R.string.a11y_folders),
                            ) { expanded = true }
                            .testTag("chats.filter"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description is null because the clickable already gives an
                        // accessibility label. The tint is gold whenever any folder is selected,
                        // for example when selected = "work", and plain text colour when selected
                        // is null.
                        Icon(
                            Icons.Rounded.FilterList,
                            contentDescription = null,
                            modifier = Modifier.size(FolderIconSize),
                            tint = if (selected == null) colors.chatsText else colors.chatsGold,
                        )
                    }
                    FalconMenu(expanded = expanded, onDismiss = { expanded = false }) {
                        // Choosing "all" sends null, which clears the filter. Every item handler
                        // sets expanded to false first and only then calls back.
                        FalconMenuItem(
                            title = stringResource(R.string.chats_filter_all),
                            icon = Icons.Outlined.AllInbox,
                            onClick = { expanded = false; onSelectFolder(null) },
                            checked = selected == null,
                        )
                        // Checked state compares ids, so if selected names an id that isn't in
                        // folders, no entry is checked but the icon still shows gold.
                        folders.forEach { folder ->
                            FalconMenuItem(
                                title = folder.name,
                                icon = FolderIcons.vector(folder.icon),
                                onClick = { expanded = false; onSelectFolder(folder.id) },
                                checked = selected == folder.id,
                            )
                        }
                        // Separates the filter choices from the management action.
                        FalconMenuSection()
                        // This entry has no checked state and doesn't change the selection; it
                        // only closes the menu and calls onManageFolders.
                        FalconMenuItem(
                            title = stringResource(R.string.chats_filter_manage),
                            icon = Icons.Outlined.Settings,
                            onClick = { expanded = false; onManageFolders() },
                        )
                    }
                }
            }
        },
    )
}

/*
 * Renders the saved-messages entry of the new-chat list as a PersonRow. A click goes through
 * OpenFavoritesClick to vm.openFavorites, which is handed onOpenChat.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.lorvavex.app.R
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.PersonRow
import org.lorvavex.app.ui.newchat.NewChatViewModel

/** «Избранное» — the saved-messages shortcut. */
@Composable
internal fun FavoritesRow(colors: FalconColors, vm: NewChatViewModel, onOpenChat: (String) -> Unit) {
    // Clicks are disabled whenever vm.opening holds a value. The trailing slot is looked up with
    // the fixed key "favorites", whereas HumanRow passes the person's id.
    PersonRow(
        title = stringResource(R.string.newchat_saved_title),
        modifier = Modifier.padding(start = 4.dp, end = 18.dp).testTag("newchat.favorites"),
        subtitle = stringResource(R.string.newchat_saved_subtitle),
        subtitleSpacing = 2.dp,
        titleWeight = FontWeight.Medium,
        subtitleColor = colors.chatsTextSecondary,
        showDivider = false,
        leading = NewChatSharedContent.savedMessagesAvatar,
        // Remembered so the click handler keeps its identity across recompositions.
        onClick = remember(vm, onOpenChat) { OpenFavoritesClick(vm, onOpenChat) },
        trailing = trailingFor(vm, "favorites"),
        enabled = vm.opening == null,
    )
}

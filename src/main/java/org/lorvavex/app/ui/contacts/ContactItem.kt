/*
 * Draws one contact row of a lazy list together with its long-press menu. rowMenu is state shared
 * across rows: a long press stores this row in it, the menu shows when the stored id matches, and
 * each menu action clears it first. While opener.opening holds an id, all rows are disabled and
 * the row with that id shows busy.
 */
package org.lorvavex.app.ui.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import org.lorvavex.app.ui.common.TabContext

@Composable
private fun LazyItemScope.ContactItem(
    items: List<ContactRow>,
    index: Int,
    opener: ChatOpener,
    tab: TabContext,
    rowMenu: MutableState<ContactRow?>,
) {
    // Throws if index is outside items.
    val c = items[index]
    // The row and its long-press action menu share one box.
    Box(contentAlignment = Alignment.TopStart) {
        // Keyed on opener and the row, so the click lambda is rebuilt when either changes.
        val openChat = remember(opener, c) { { opener.open(c.id) } }
        ContactPersonRow(
            c,
            openChat,
            modifier = Modifier.testTag("contacts.row.${c.username}"),
            busy = opener.opening == c.id,
            enabled = opener.opening == null,
            onLongClick = remember(c) { { rowMenu.value = c } },
        )
        // Long-press action menu for this row: open the chat or view the profile.
        val menuOpen = rowMenu.value?.id == c.id
        val dismiss = remember { { rowMenu.value = null } }
        val openChatAction = remember(opener, c) { { rowMenu.value = null; opener.open(c.id) } }
        val viewProfileAction = remember(tab, c) { { rowMenu.value = null; tab.openProfile(c.id) } }
        RowMenu(c, menuOpen, dismiss, openChatAction, viewProfileAction)
    }
}

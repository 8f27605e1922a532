/*
 * Renders one registered contact in a lazy list as a row plus a long-press menu. A click or the
 * menu's message entry opens a chat through the shared opener. While any open is pending, every
 * row is disabled and only the opening one shows busy. The shared rowMenu holds at most one row,
 * so it can show just one menu at a time.
 */
package org.lorvavex.app.ui.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.lorvavex.app.ui.common.TabContext

internal class RegisteredContactItem(
    private val items: List<ContactRow>,
    private val opener: ChatOpener,
    private val tab: TabContext,
    private val rowMenu: MutableState<ContactRow?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val c = items[index]
        Box {
            ContactPersonRow(
                c,
                onClick = { opener.open(c.id) },
                modifier =
                Modifier
                    .testTag("registered.row.${c.username}"),
                busy = opener.opening == c.id,
                enabled = opener.opening == null,
                onLongClick = { rowMenu.value = c },
            )
            // Each menu action clears rowMenu first, so the menu closes before navigating.
            RowMenu(
                row = c,
                open = rowMenu.value?.id == c.id,
                onDismiss = { rowMenu.value = null },
                onMessage = {
                    rowMenu.value = null
                    opener.open(c.id)
                },
                onProfile = {
                    rowMenu.value = null
                    tab.openProfile(c.id)
                },
            )
        }
    }
}

/*
 * Renders the row at `index` of `items` inside a lazy list, choosing the UI by the row's variant.
 * Action rows become cards whose click goes through `NewChatActionClick` with the three action
 * callbacks. Favorites and contact rows are wrapped in `UnderIndexRow`. Status, hint and
 * load-error rows show text, and the error row retries through the view model.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.Chat
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.ActionCard
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.SectionTitle
import org.lorvavex.app.ui.common.SectionTitleStyle
import org.lorvavex.app.ui.common.text
import org.lorvavex.app.ui.newchat.NewChatViewModel

// Renders one row of the new-chat list.
@Composable
internal fun LazyItemScope.NewChatItemContent(
    items: List<NewChatRow>,
    index: Int,
    onNewGroup: () -> Unit,
    onPhoneBook: () -> Unit,
    onNewChannel: () -> Unit,
    gutter: Dp,
    colors: FalconColors,
    vm: NewChatViewModel,
    onOpenChat: (String) -> Unit,
    botsOnDelegate: State<Boolean>,
) {
    // `index` must lie within `items`, or this throws `IndexOutOfBoundsException`; the lazy list
    // supplies both.
    val row = items[index]
    when (row) {
        is NewChatRow.Action -> {
            // `remember` is keyed on the row and all three callbacks, so the click lambda is
            // rebuilt only when one of them changes. Calling `NewChatActionClick(...)` and then
            // invoking its result means the action is resolved at click time.
            ActionCard(
                icon = row.kind.icon,
                title = stringResource(row.kind.title),
                subtitle = stringResource(row.kind.subtitle),
                onClick = remember(row, onNewGroup, onPhoneBook, onNewChannel) {
                    { NewChatActionClick(row, onNewGroup, onPhoneBook, onNewChannel)() }
                },
                modifier = Modifier.testTag(row.kind.tag),
                trailingInset = gutter,
            )
        }
        is NewChatRow.Caps -> {
            // Caps heading between list sections.
            SectionTitle(
                text = stringResource(row.title),
                style = SectionTitleStyle.Caps,
                contentPadding = PaddingValues(
                    start = 20.dp,
                    top = 20.dp,
                    end = 16.dp,
                    bottom = 6.dp,
                ),
            )
        }
        is NewChatRow.Letter -> {
            // Alphabet letter heading.
            SectionTitle(
                text = row.letter,
                style = SectionTitleStyle.Letter,
            )
        }
        // `Favorites` is matched by equality rather than an `is` check, so it is a single object
        // value.
        NewChatRow.Favorites -> {
            // Only the favorites and human rows get the `UnderIndexRow` wrapper; headings, status,
            // hint and error rows are laid out without it.
            UnderIndexRow {
                FavoritesRow(colors = colors, vm = vm, onOpenChat = onOpenChat)
            }
        }
        is NewChatRow.Human -> {
            UnderIndexRow {
                // `botsOnDelegate` is passed on as a `State` and not read here, so its value is
                // read inside `HumanRow`.
                HumanRow(
                    row = row,
                    onOpenChat = onOpenChat,
                    colors = colors,
                    vm = vm,
                    botsOn = botsOnDelegate,
                )
            }
        }
        is NewChatRow.Status -> {
            StatusRow(text = stringResource(row.text), spinning = row.spinning)
        }
        is NewChatRow.Hint -> {
            Text(
                text = stringResource(row.text),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                style = FalconType.subheadline,
                color = colors.chatsTextSecondary,
            )
        }
        is NewChatRow.LoadError -> {
            // The retry lambda is remembered per `vm` and is a suspend function, so `ErrorBlock`
            // must call it from a coroutine.
            ErrorBlock(
                text = row.failure.text(),
                onRetry = remember(vm) { suspend { vm.retry() } },
            )
        }
    }
}

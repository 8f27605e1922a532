/*
 * Draws one chat row of a lazy list for a bot, marking whether the bot is already in that chat and
 * passing the chat id to onPick on click.
 */
package org.lorvavex.app.ui.bots.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.hasBot

private class ItemsIndexedContent(
    private val items: List<Chat>,
    private val botId: String,
    private val shown: List<Chat>,
    private val onPick: (String) -> Unit,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val chat = items[index]
        val hasBot = chat.hasBot(botId)
        // Only index 0 is first, and last follows shown: with three shown chats, only index 2 is
        // last.
        ChatChoiceRow(
            chat = chat,
            here = hasBot,
            first = index == 0,
            last = index == shown.lastIndex,
            onClick = { onPick(chat.id) },
        )
    }
}

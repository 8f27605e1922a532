/*
 * Draws one search result row for an index, using the message at that position and its creation
 * time formatted by chatListStamp. The query is read during composition, so editing it redraws the
 * row, and its trimmed text is passed as the needle.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.chatListStamp

internal class ChatSearchResultItem(
    private val results: List<Message>,
    private val myId: String,
    private val ctx: Context,
    private val onOpenChat: (Message) -> Unit,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val message = results[i]
        // remember, keyed on the callback and the message, keeps the same click lambda until
        // either of them changes.
        SearchResultRow(
            message = message,
            myId = myId,
            needle = query.value.trim(),
            stamp = chatListStamp(ctx, message.createdAt),
            onClick = remember(onOpenChat, message) { { onOpenChat(message) } },
        )
    }
}

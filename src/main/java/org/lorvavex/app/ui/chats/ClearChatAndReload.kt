/*
 * Clears the chat's history through the API; success shows a notice, empties and re-fetches the
 * latest post, then calls onChanged, while failure only shows an explained notice.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/** Clear the chat's history but keep the channel, then refresh the latest message. */
internal suspend fun clearChatAndReload(
    app: AppContainer,
    chatId: String,
    cx: Context,
    onChanged: () -> Unit,
    latest: MutableState<Message?>,
) = runCatching { app.api.clearChat(chatId) }
    .onSuccess {
        Notices.show(cx.getString(R.string.chinfo_cleared))
        // Nulled first because reloadLatest keeps the old value on failure, which would leave a
        // cleared post showing.
        latest.value = null
        reloadLatest(app, chatId, latest)
        onChanged()
    }
    .onFailure { Notices.show(it.explain(cx, R.string.chinfo_clear_failed)) }

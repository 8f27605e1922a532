/*
 * Bundles what a chat screen needs to load earlier posts into one reusable callback: the coroutine
 * scope, the post list state, the loading and has-more flags, the app container and the chat id.
 * Invoking it forwards all of these unchanged to loadEarlier, passing app as container; the class
 * adds no logic of its own.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message

private class LoadEarlierAction(
    private val scope: CoroutineScope,
    private val posts: MutableState<List<Message>>,
    private val loadingEarlier: MutableState<Boolean>,
    private val app: AppContainer,
    private val chatId: String,
    private val hasMore: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() = loadEarlier(
        scope = scope,
        posts = posts,
        loadingEarlier = loadingEarlier,
        container = app,
        chatId = chatId,
        hasMore = hasMore,
    )
}

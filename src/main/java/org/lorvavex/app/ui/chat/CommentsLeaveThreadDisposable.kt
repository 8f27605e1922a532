package org.lorvavex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message

private class CommentsLeaveThreadDisposable(
    private val app: AppContainer,
    private val chatId: String,
    private val post: Message,
) : DisposableEffectResult {
    /**
     * When the effect leaves composition, stop following this post's thread on the socket.
     */
    override fun dispose() {
        app.socket.leaveThread(chatId, post.id)
    }
}

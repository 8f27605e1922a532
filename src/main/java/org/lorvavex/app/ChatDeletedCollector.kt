package org.lorvavex.app

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.lorvavex.app.data.ChannelDeletions
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.channelDeletedText
import org.lorvavex.app.ui.common.Notices

/**
 * Сервер разослал `chatDeleted`. Если открыт экран этого чата — возвращаемся на главный экран,
 * затем показываем уведомление, если канал удалили не мы.
 */
internal class ChatDeletedCollector(
    private val scope: CoroutineScope,
    private val knownNames: HashMap<String, String>,
    private val navController: NavHostController,
    private val deletedTitled: String,
    private val deletedUntitled: String,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Every other socket event is ignored; this collector only reacts to chat deletions.
        if (value !is SocketEvent.ChatDeleted) return
        val chatId = value.chatId
        // The chat counts as open if any back stack entry carries this chatId. A failed lookup
        // counts as not open.
        val openChat = try {
            navController.currentBackStack.value.any {
                it.arguments?.getString("chatId") == chatId
            }
        } catch (t: Throwable) {
            false
        }
        // Close the chat screen if it's open.
        if (openChat) {
            try {
                // Pops back to "main" and keeps "main" itself on the stack.
                navController.popBackStack("main", inclusive = false)
            } catch (t: Throwable) {
                // ignore
            }
        }
        val name = knownNames[chatId]
        // A notice is shown only for a known name or an open chat. A null name yields the untitled
        // text.
        if (name != null || openChat) {
            // Launched separately so that emit does not wait for the deletedByMe lookup.
            scope.launch {
                val deletedByMe = ChannelDeletions.deletedByMe(chatId)
                // Skip the notice when this user deleted the channel.
                if (!deletedByMe) {
                    Notices.show(channelDeletedText(name, deletedTitled, deletedUntitled))
                }
            }
        }
    }
}

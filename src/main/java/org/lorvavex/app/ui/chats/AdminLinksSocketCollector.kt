/*
 * Re-runs the screen's load, with its final flag set to true, whenever a socket event names this
 * chat. The constructor captures the app container, ids, state holders, context, kind and back
 * callback only to hand them to load unchanged.
 */
package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.AdminInviteLinks
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.SocketEvent

/** Reloads the admin invite links when a socket event concerns this chat. */

internal class AdminLinksSocketCollector(

  private val chatId: String,

  private val app: AppContainer, private val userId: String, private val dataState: androidx.compose.runtime.MutableState<AdminInviteLinks?>, private val loadFailedState: androidx.compose.runtime.MutableState<String?>,

  private val context: android.content.Context, private val kind: InviteChatKind, private val closingState: androidx.compose.runtime.MutableState<Boolean>, private val onBack: () -> Unit,

) : FlowCollector<SocketEvent> {

  override suspend fun emit(value: SocketEvent) {

    // Only link-changed, link-used and chat-changed events match, and only when their chatId
    // equals this one; any other event gives false.
    val touchesThis =

      when (value) {

        is SocketEvent.InviteLinksChanged -> value.chatId == chatId

        is SocketEvent.InviteLinkUsed -> value.chatId == chatId

        is SocketEvent.ChatChanged -> value.chatId == chatId

        else -> false

      }

    if (touchesThis) load(app, chatId, userId,

      dataState, loadFailedState, context, kind, closingState, onBack, true,)

  }

}

package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.Reaction
import org.lorvavex.app.data.ServiceMessages
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.withReader

/**
 * Live socket events for the opened chat, applied onto [ChatViewModel]. Comment
 * traffic is tallied onto its parent post, message, read, poll, reaction, typing and
 * presence changes are applied onto [ChatState], and server errors are handed
 * to [ChatViewModel.onServerError].
 */
internal class SocketEventCollector(private val viewModel: ChatViewModel) : FlowCollector<SocketEvent> {

    /**
     * Each branch filters by chat on its own; PollUpdated and Presence are applied with no chatId
     * check.
     */
    override suspend fun emit(value: SocketEvent) {
        when (val event = value) {
            is SocketEvent.NewComment -> {
                // Comments are kept out of the message list, but each one bumps
                // its parent post's comment count.
                if (event.message.chatId == viewModel.chatId) {
                    val comment = event.message
                    comment.threadParentId?.let { postId ->
                        // Once a postComments frame has been seen, the server's
                        // per-post count is used and the local bump is skipped.
                        // Otherwise dedupe by comment id, since an event can be
                        // delivered more than once.
                        if (!viewModel.serverCountsComments && viewModel.countedComments.add(comment.id)) {
                            // countedComments.add returns false for an id already seen, so two
                            // deliveries of one comment on a post at 4 leave it at 5.
                            viewModel.updateMessage(postId) { it.withComments(it.commentCount + 1) }
                        }
                    }
                }
            }

            // The server's tally for a post; applied verbatim.
            // An empty chatId still applies.
            is SocketEvent.PostComments -> {
                if (event.chatId.isEmpty() || event.chatId == viewModel.chatId) {
                    // Nothing here resets this flag, so after the first postComments frame every
                    // later NewComment leaves counts to the server.
                    viewModel.serverCountsComments = true
                    viewModel.updateMessage(event.messageId) { it.withComments(event.count) }
                }
            }
            // A post's view tally changed — apply it live.
            is SocketEvent.PostViews -> {
                if (event.chatId.isEmpty() || event.chatId == viewModel.chatId) {
                    viewModel.updateMessage(event.messageId) { it.withViews(event.views) }
                }
            }
            // A service row for this chat; only rows that are showable are added.
            is SocketEvent.NewService -> {
                if (event.message.chatId == viewModel.chatId
                    && ServiceMessages.showable(event.message)
                ) {
                    val service = event.message
                    // While a history page is still loading, remember the
                    // arrival order of live rows.
                    if (viewModel.loadsInFlight > 0) {
                        // The pre-increment makes the first stamp 1 and each later one higher;
                        // rows that arrive while no load is in flight get no stamp.
                        viewModel.arrivals.put(service.id, ++viewModel.arrivalSeq)
                    }
                    // A row already present by id is skipped; otherwise it goes after confirmed
                    // rows and before pending ones, so pending sends stay at the tail.
                    viewModel._state.update { state ->
                        if (state.messages.any { it.id == service.id }) state
                        else state.copy(
                            messages = (state.messages.filter { !it.pending } + service +
                                    state.messages.filter { it.pending })
                        )
                    }
                    // Reads state after the update, so the cache gets the list as it now stands,
                    // also when the row was a duplicate.
                    viewModel.app.cache.saveMessages(viewModel.chatId, viewModel._state.value.messages)
                }
            }
            is SocketEvent.NewMessage -> {
                if (event.message.chatId == viewModel.chatId && !event.message.isComment) {
                    val msg = event.message
                    // Same in-flight stamp as [NewService] — see the comment there.
                    if (viewModel.loadsInFlight > 0) {
                        viewModel.arrivals.put(msg.id, ++viewModel.arrivalSeq)
                    }
                    viewModel._state.update { state ->
                        // Drop the pending copy this message confirms (matched by
                        // clientId), then dedupe by server id or append it ahead
                        // of the pending messages.
                        val cleaned = state.messages.filter {
                            // A message without a clientId matches no pending copy, so nothing is
                            // dropped for it.
                            !(it.pending && msg.clientId != null && it.clientId == msg.clientId)
                        }
                        // A known server id still writes cleaned, so a redelivered confirmation
                        // removes the pending copy without adding a second row.
                        if (cleaned.any { it.id == msg.id }) state.copy(messages = cleaned)
                        else state.copy(messages = cleaned.filter { !it.pending } + msg + cleaned.filter { it.pending })
                    }
                    // Runs for duplicates as well as for new rows.
                    viewModel.markRead(listOf(msg))
                    // Persist the updated list to the cache.
                    viewModel.app.cache.saveMessages(viewModel.chatId, viewModel._state.value.messages)
                }
            }
            // Errors the server reports while connected are handled by the view model.
            is SocketEvent.ServerError -> viewModel.onServerError(event)
            // A vote landed. Apply the server's summary over the poll's options so
            // counts and the mine-highlight stay live.
            is SocketEvent.PollUpdated -> {
                // Matched by messageId alone. Local options missing from the server summary keep
                // their values, and server options not already on the poll are not added.
                viewModel._state.update { state ->
                    val updated = state.messages.map { msg ->
                        if (msg.id != event.messageId || msg.poll == null) msg
                        else {
                            val poll = msg.poll
                            val fresh = poll.copy(
                                multiple = event.poll.multiple,
                                anonymous = event.poll.anonymous,
                                closed = event.poll.closed,
                                options = poll.options.map { opt ->
                                    val u = event.poll.options.firstOrNull { it.id == opt.id }
                                    // Keeps id and text, takes the server's count, mine and voters.
                                    if (u != null) opt.copy(count = u.count, mine = u.mine, voters = u.voters) else opt
                                },
                            )
                            msg.copy(poll = fresh)
                        }
                    }
                    state.copy(messages = updated)
                }
            }
            is SocketEvent.MessageEdited -> {
                if (event.message.chatId == viewModel.chatId) {
                    viewModel._state.update { state ->
                        state.copy(messages = state.messages.map {
                            // The edited row is replaced in place, keeping its position, and the
                            // old row is handed to keepingCountsOf.
                            if (it.id == event.message.id) event.message.keepingCountsOf(it) else it
                        })
                    }
                }
            }
            is SocketEvent.MessageDeleted -> {
                if (event.chatId == viewModel.chatId) {
                    viewModel._state.update { state ->
                        state.copy(messages = state.messages.filterNot { it.id == event.messageId })
                    }
                }
            }
            is SocketEvent.ReactionChanged -> {
                if (event.chatId == viewModel.chatId) {
                    viewModel._state.update { state ->
                        state.copy(messages = state.messages.map { msg ->
                            if (msg.id != event.messageId) msg
                            else {
                                // Dropping this user's matching reaction first means a repeated
                                // added event leaves one entry and a removal leaves none.
                                val without = msg.reactions.filterNot {
                                    it.emoji == event.emoji && it.userId == event.userId
                                }
                                val updated = if (event.added) {
                                    // The id joins the three strings with no separator, so m1, u2
                                    // and 🔥 give m1u2🔥.
                                    without + Reaction(
                                        id = "${event.messageId}${event.userId}${event.emoji}",
                                        emoji = event.emoji,
                                        userId = event.userId
                                    )
                                } else without
                                msg.copy(reactions = updated)
                            }
                        })
                    }
                }
            }
            is SocketEvent.MessagesDeleted -> {
                if (event.chatId == viewModel.chatId) {
                    viewModel._state.update { state ->
                        state.copy(messages = state.messages.filterNot { it.id in event.messageIds })
                    }
                }
            }
            // Another member read the chat: they join the readers of my own lines, once each, as in the chat list.
            is SocketEvent.MessagesRead -> {
                if (event.chatId == viewModel.chatId && event.userId != viewModel._state.value.myId) {
                    viewModel._state.update { state ->
                        state.copy(messages = state.messages.map { if (it.senderId == state.myId) it.withReader(event.userId) else it })
                    }
                }
            }
            is SocketEvent.Typing -> {
                // Typing by the current user is ignored, so their own echo never sets otherTyping.
                if (event.chatId == viewModel.chatId && event.userId != viewModel._state.value.myId) {
                    viewModel._state.update { it.copy(peerTyping = event.active) }
                }
            }
            is SocketEvent.Presence -> {
                // If this user is a member of the opened chat, mirror their
                // online state.
                viewModel._state.update { state ->
                    val members = state.chat?.members
                    // With no chat loaded, or the user not a member, state is unchanged. One flag
                    // holds the latest event from any member.
                    if (members != null && members.any { it.userId == event.userId }) {
                        state.copy(peerOnline = event.online)
                    } else {
                        state
                    }
                }
            }
            // Other events concern the chat list or other screens.
            else -> {}
        }
    }
}

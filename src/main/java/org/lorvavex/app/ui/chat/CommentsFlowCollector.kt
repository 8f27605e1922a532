package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.Reaction
import org.lorvavex.app.data.SocketEvent

private class CommentsFlowCollector(
    private val post: Message,
    private val comments: MutableState<List<Message>>,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        when (value) {
            is SocketEvent.NewComment -> {
                val m = value.message
                when {
                    // Ignore comments on another post and any already listed, so repeated events
                    // never duplicate a comment.
                    m.threadParentId != post.id ->
                        Unit
                    comments.value.any { it.id == m.id } ->
                        Unit
                    else ->
                        comments.value = comments.value + m
                }
            }
            is SocketEvent.MessageEdited -> {
                // Edits to messages outside this thread are ignored rather than applied.
                if (comments.value.none { it.id == value.message.id }) return

                comments.value = comments.value.map {
                    if (it.id == value.message.id) value.message else it
                }
            }
            is SocketEvent.MessageDeleted ->
                comments.value = comments.value.filterNot { it.id == value.messageId }
            is SocketEvent.MessagesDeleted ->
                comments.value = comments.value.filterNot { it.id in value.messageIds }
            is SocketEvent.ReactionChanged -> {
                if (comments.value.none { it.id == value.messageId }) return

                comments.value = comments.value.map { c ->
                    if (c.id != value.messageId) return@map c
                    // Remove this user's existing reaction with this emoji first, so adding never
                    // duplicates it and removing clears it.
                    val trimmed = c.reactions.filterNot { it.emoji == value.emoji && it.userId == value.userId }
                    // The id joins message id, user id and emoji with no separator, e.g. "m1" and
                    // "u2" give "m1u2" plus the emoji.
                    val next = if (value.added) trimmed + Reaction(
                        value.messageId + value.userId + value.emoji,
                        value.emoji,
                        value.userId,
                    ) else trimmed
                    c.copy(reactions = next)
                }
            }
            else -> Unit
        }
    }
}

package org.lorvavex.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.lorvavex.app.calls.GroupCallService
import org.lorvavex.app.calls.chatId
import org.lorvavex.app.design.FalconMotion

/**
 * Bar shown in a chat whose group call already has participants while the
 * user is not in that call. Tap to join.
 */
@Composable
fun GroupCallBar(
    groupCalls: GroupCallService,
    chatId: String,
    chatName: String,
    modifier: Modifier = Modifier,
) {
    // A call already running when the chat opens is asked for; later ones come over the socket.
    LaunchedEffect(chatId) { groupCalls.refreshStatus(chatId) }
    val active by groupCalls.activeCalls.collectAsState()
    val state by groupCalls.state.collectAsState()
    val inside = active[chatId]
    // Shown only when the call has participants and the user's current call state belongs to a
    // different chat or none.
    val visible = !inside.isNullOrEmpty() &&
        state.chatId != chatId
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(FalconMotion.snappy250()) { -it } + fadeIn(),
        exit = slideOutVertically(FalconMotion.snappy250()) { -it } + fadeOut(),
    ) {
        // The content still renders during the exit animation, when the list may already be null,
        // so the count falls back to zero.
        val n = (inside ?: emptyList()).size
        // Keyed on its inputs so the same join callback is reused across recompositions; it always
        // joins without video.
        val onJoin = remember(groupCalls, chatId, chatName) {
            { groupCalls.join(chatId, chatName, video = false) }
        }
        OngoingCallBar(participants = n, onJoin = onJoin,
            modifier = Modifier.testTag("chat.groupcall.bar"))
    }
}

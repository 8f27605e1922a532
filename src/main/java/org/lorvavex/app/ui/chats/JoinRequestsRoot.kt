package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.ui.common.Notices

/**
 * App-root listeners for the private-group request-to-join flow: socket
 * events land on the shared [JoinRequestCounters], and an approval you were
 * NOT watching open raises a localized banner.
 */
@Composable
fun JoinRequestsEffect(app: AppContainer, signedIn: Boolean, myId: String?, onChatsChanged: () -> Unit) {
    val joinRequestsFlag by ChannelsFeature.joinreq1.collectAsState()
    val onChange = rememberUpdatedState(onChatsChanged)
    // Resolved here because stringResource can only be called during composition, not inside the
    // coroutines below.
    val bannerTitled = stringResource(R.string.joinreq_accepted_banner)
    val bannerUntitled = stringResource(R.string.joinreq_accepted)

    // Refreshes the counters on sign-in, user or feature flag change; clears them when signed out.
    LaunchedEffect(signedIn, myId, joinRequestsFlag) {
        // Resetting on sign-out keeps one account's pending counts from showing for the next.
        if (signedIn) JoinRequestCounters.refresh(app.api) else JoinRequestCounters.reset()
    }
    // One collector for the socket lifetime; reads of the latest callback
    // go through rememberUpdatedState so it never restarts.
    LaunchedEffect(app) {
        app.socket.events.collect { event ->
            when (event) {
                is SocketEvent.JoinRequestsChanged ->
                    JoinRequestCounters.set(event.chatId, event.pending)
                is SocketEvent.JoinRequestDecided -> if (event.approved) {
                    // Refresh the chat list and banner unless the card is open.
                    onChange.value()
                    if (JoinRequestCounters.openCard.value != event.chatId) {
                        // Runs as a child coroutine so the network fetch for the name doesn't hold
                        // up the collector's handling of later socket events.
                        launch {
                            // Any failed fetch, or a blank or whitespace-only name, falls back to
                            // the untitled banner instead of ending the collector.
                            val name = runCatching { app.api.chat(event.chatId).name }
                                .getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                            Notices.show(
                                if (name != null) String.format(bannerTitled, name) else bannerUntitled,
                            )
                        }
                    }
                }
                else -> Unit
            }
        }
    }
}

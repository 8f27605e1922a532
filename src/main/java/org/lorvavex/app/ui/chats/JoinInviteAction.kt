/*
 * Joins a chat through an invite code as a suspend action and turns the outcome into screen state.
 * On success, a channel invite's code is remembered against the returned chat id before onJoined
 * runs. On failure, an already-member error still ends in onJoined with that chat. When the
 * feature flag is on, a join_request_required error switches the preview into join-request mode.
 * Any other error shows explained failure text. Both of those last paths clear joining, while the
 * already-member path leaves it untouched.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.InvitePreview
import org.lorvavex.app.data.alreadyMemberChat
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.ui.common.explain

private class JoinInviteAction(
    private val app: AppContainer,
    private val code: String,
    private val info: InvitePreview,
    private val context: Context,
    private val onJoined: (String) -> Unit,
    private val failedToJoin: String,
    private val feature: State<Boolean>,
    private val preview: MutableState<InvitePreview?>,
    private val failure: MutableState<String?>,
    private val joining: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { app.api.joinByInvite(code) }.fold(
            onSuccess = { r ->
                if (info.type == "channel") ChannelLinks.remember(context, code, r.chatId)
                onJoined(r.chatId)
            },
            onFailure = { e ->
                val already = alreadyMemberChat(
                    (e as? ApiException)?.status ?: 0, (e as? ApiException)?.raw,
                )
                if (already != null) {
                    onJoined(already)
                } else if (feature.value && e.channelCode() == "join_request_required") {
                    // A join request is required; switch the shown preview in place to ask for one,
                    // keeping the preview as parsed on this open.
                    preview.value = info.copy(joinRequest = true)
                    failure.value = null
                    joining.value = false
                } else {
                    failure.value = e.explain(failedToJoin)
                    joining.value = false
                }
            },
        )
    }
}

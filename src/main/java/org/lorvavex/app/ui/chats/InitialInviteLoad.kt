/*
 * Runs the first load of one chat's invite-link overview as a suspend function object, for use
 * where such a block is expected. It hands every held value, including the overview, failure and
 * closing states, to inviteLinksLoad with initial set to true.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLinksOverview

private class InitialInviteLoad(
    private val app: AppContainer,
    private val chatId: String,
    private val overview: MutableState<InviteLinksOverview?>,
    private val loadFailed: MutableState<String?>,
    private val context: Context,
    private val kind: InviteChatKind,
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // All constructor values are forwarded unchanged; only the initial flag is fixed by this
        // class.
        inviteLinksLoad(app, chatId, overview, loadFailed, context, kind, onBack, closing, initial = true)
    }
}

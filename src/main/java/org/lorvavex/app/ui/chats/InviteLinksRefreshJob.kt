/*
 * Reloads the links overview, then lowers the refreshing flag, and leaves the stored channel code
 * untouched.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLinksOverview

/** Reloads the overview without updating the cache, then clears the refreshing flag. */
internal class InviteLinksRefreshJob(
    private val app: AppContainer,
    private val chatId: String,
    private val overview: MutableState<InviteLinksOverview?>,
    private val loadFailed: MutableState<String?>,
    private val context: Context,
    private val kind: InviteChatKind,
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // With updateCache false, a new main code is not written to ChannelLinks. Failures still
        // go to loadFailed or a notice.
        loadInviteLinks(
            app, chatId, overview, loadFailed, context, kind, onBack, closing, updateCache = false
        )
        // Runs after a load that succeeded or failed. A cancelled load rethrows
        // CancellationException first, so refreshing stays true.
        refreshing.value = false
    }
}

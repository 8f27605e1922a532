/*
 * Wraps a plain reload of the invite-link overview as a suspend function object, so callers can
 * start it without repeating eight arguments.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLinksOverview

/** Reloads the overview without updating the cache. */
internal class InviteLinksReloadJob(
    private val app: AppContainer,
    private val chatId: String,
    private val overview: MutableState<InviteLinksOverview?>,
    private val loadFailed: MutableState<String?>,
    private val context: Context,
    private val kind: InviteChatKind,
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
) : suspend () -> Unit {
    /**
     * Unlike the load and silent-load jobs, this passes updateCache = false, so a channel's stored
     * invite code is left as it is.
     */
    override suspend fun invoke() = loadInviteLinks(
        app, chatId, overview, loadFailed, context, kind, onBack, closing, updateCache = false
    )
}

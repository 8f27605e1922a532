package org.lorvavex.app.ui.chats

import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.data.inviteLinks
import org.lorvavex.app.data.resetPrimaryInviteLink
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices
import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLinksOverview

/** Loads the overview, updating the cache. */
internal class InviteLinksLoadJob(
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
     * Same call as InviteLinksSilentLoadJob. Both pass updateCache = true, unlike the reload and
     * refresh jobs.
     */
    override suspend fun invoke() = loadInviteLinks(
        app, chatId, overview, loadFailed, context, kind, onBack, closing, updateCache = true
    )
}

/**
 * Loads the chat's invite links into [overview]. A 403 closes the links screen with the server's
 * reason; any other failure goes to [loadFailed] while nothing is shown, and is a notice over a
 * list already shown. With [updateCache] a channel's stored invite code follows its main link.
 */
internal suspend fun loadInviteLinks(
    app: AppContainer,
    chatId: String,
    overview: MutableState<InviteLinksOverview?>,
    loadFailed: MutableState<String?>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    updateCache: Boolean,
) {
    val loaded = runCatching { app.api.inviteLinks(chatId) }
    val failure = loaded.exceptionOrNull()
    if (failure is CancellationException) throw failure
    if (failure == null) {
        val fresh = loaded.getOrThrow()
        overview.value = fresh
        loadFailed.value = null
        val code = fresh.primary?.code
        if (updateCache && code != null && InviteChatKind.from(fresh.kind) == InviteChatKind.Channel) {
            ChannelLinks.remember(context, code, chatId)
        }
        return
    }
    if (failure is ApiException && failure.status == 403) {
        Notices.show(failure.inviteText(context, kind, R.string.links_load_failed))
        if (!closing.value) { closing.value = true; onBack() }
        return
    }
    if (overview.value == null) loadFailed.value = failure.inviteText(context, kind, R.string.links_load_failed)
    else Notices.show(failure.inviteText(context, kind, R.string.links_load_failed))
}

/** The first load of the links screen keeps the channel's stored code in step. */
internal suspend fun inviteLinksLoad(
    app: AppContainer,
    chatId: String,
    overview: MutableState<InviteLinksOverview?>,
    loadFailed: MutableState<String?>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    initial: Boolean,
) = loadInviteLinks(app, chatId, overview, loadFailed, context, kind, onBack, closing, updateCache = initial)

/**
 * Replaces the main link by a new one: shown at once, the old code forgotten when it was the
 * stored one, then the list reloaded whatever the outcome. One reset at a time.
 */
internal fun resetPrimary(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    app: AppContainer,
    chatId: String,
    haptics: HapticFeedback,
    context: Context,
    overview: MutableState<InviteLinksOverview?>,
    kind: InviteChatKind,
    loadFailed: MutableState<String?>,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        runCatching { app.api.resetPrimaryInviteLink(chatId) }
            .onSuccess { reset ->
                FalconHaptics.success(haptics)
                overview.value = overview.value?.copy(primary = reset.primary)
                reset.previous?.code?.let { if (ChannelLinks.code(context, chatId) == it) ChannelLinks.forget(context, chatId) }
                Notices.show(context.getString(R.string.links_reset_done))
            }
            .onFailure { Notices.show(it.inviteText(context, kind, R.string.links_action_failed)) }
        loadInviteLinks(app, chatId, overview, loadFailed, context, kind, onBack, closing, updateCache = false)
        busy.value = false
    }
}

/** Copy, Share and QR act at once; Edit opens the editor; Reset and Revoke ask first. */
internal fun act(
    context: Context,
    kind: InviteChatKind,
    chatName: String,
    qr: MutableState<Pair<String, String>?>,
    editing: MutableState<EditTarget?>,
    ask: MutableState<LinkAsk?>,
    link: InviteLink,
    action: LinkAction,
) {
    when (action) {
        LinkAction.Copy -> copyInvite(context, link.link)
        LinkAction.Share -> shareInvite(context, kind, chatName, link.link)
        LinkAction.Qr -> qr.value = link.link to link.title.orEmpty()
        LinkAction.Edit -> editing.value = EditTarget.Existing(link)
        LinkAction.Reset -> ask.value = LinkAsk.Reset
        LinkAction.Revoke -> ask.value = askRevoke(link)
    }
}

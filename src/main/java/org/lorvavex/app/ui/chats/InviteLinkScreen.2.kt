package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.inviteJoiners
import org.lorvavex.app.data.inviteLink
import org.lorvavex.app.ui.common.Notices

private fun getQuery(state: MutableState<String>): String = state.value
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private fun getLink(state: MutableState<InviteLink?>): InviteLink? = state.value
private fun setLink(state: MutableState<InviteLink?>, value: InviteLink?) { state.value = value }
private fun getErrorText(state: MutableState<String?>): String? = state.value
private fun setErrorText(state: MutableState<String?>, value: String?) { state.value = value }
private fun getJoiners(state: MutableState<List<InviteJoiner>>): List<InviteJoiner> = state.value
private fun setJoiners(state: MutableState<List<InviteJoiner>>, value: List<InviteJoiner>) { state.value = value }
private fun getTotal(state: MutableState<Int>): Int = state.value
private fun setTotal(state: MutableState<Int>, value: Int) { state.value = value }
private fun getHasMore(state: MutableState<Boolean>): Boolean = state.value
private fun setHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getAsk(state: MutableState<LinkAsk>): LinkAsk = state.value
private fun isAskShown(state: MutableState<Boolean>): Boolean = state.value
private fun setAskShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getCreatedLink(state: MutableState<InviteLink?>): InviteLink? = state.value
private fun isClosed(state: MutableState<Boolean>): Boolean = state.value
private fun setClosed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Closes the links sheet once; later calls do nothing. */
private fun close(onDismiss: () -> Unit, closed: MutableState<Boolean>) {
    // The flag is set before onDismiss runs, so a call made from inside onDismiss returns early.
    if (isClosed(closed)) return
    setClosed(closed, true)
    onDismiss()
}

private suspend fun loadJoiners(
    container: AppContainer,
    chatId: String,
    query: MutableState<String>,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
) {
    // Any failure is dropped, and the earlier joiners, total and hasMore stay as they were. All
    // three are set together only on success.
    runCatching {
        container.api.inviteJoiners(chatId, getQuery(query))
    }.getOrNull()?.let {
        setJoiners(joiners, it.joiners)
        setTotal(total, it.total)
        setHasMore(hasMore, it.hasMore)
    }
}

private suspend fun load(
    container: AppContainer,
    chatId: String,
    query: MutableState<String>,
    link: MutableState<InviteLink?>,
    error: MutableState<String?>,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
    onDismiss: () -> Unit,
    closed: MutableState<Boolean>,
    messageOnFailure: Boolean,
) {
    // The current query text goes to the link request and, on success, to the joiner request too.
    runCatching { container.api.inviteLink(chatId, getQuery(query)) }
        .onSuccess {
            setLink(link, it)
            // Clears any inline error left by an earlier failed load so it does not stay beside
            // the new link.
            setErrorText(error, null)
            // Joiners are fetched only when the link allows it; otherwise the joiner state keeps
            // its previous value.
            if (it.can.joiners) {
                loadJoiners(container, chatId, query, joiners, total, hasMore)
            }
        }
        .onFailure {
            // A 404 or 403 closes the sheet with a notice.
            when ((it as? ApiException)?.status ?: 0) {
                // Failures that are not an ApiException count as status 0, so they always fall
                // through to the else branch.
                404, 403 -> {
                    Notices.show(it.inviteText(context, kind, R.string.links_load_failed))
                    close(onDismiss, closed)
                }
                else -> if (getLink(link) == null) {
                    setErrorText(error, it.inviteText(context, kind, R.string.links_load_failed))
                } else if (!messageOnFailure) {
                    // With a link already shown, a failure only raises a notice.
                    Notices.show(it.inviteText(context, kind, R.string.links_load_failed))
                }
            }
        }
}

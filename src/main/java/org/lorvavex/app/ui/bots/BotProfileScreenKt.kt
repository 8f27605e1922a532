/*
 * Carries out the actions of a bot profile screen: muting, clearing history, opening or messaging
 * the chat, and stopping the bot. Each action reads the current profile from Compose state and
 * returns without work when it is null. The network call runs in a coroutine on the caller's scope
 * through container.api or container.socket. Results come back by writing to the same state
 * holders or by showing a Notices message.
 */
package org.lorvavex.app.ui.bots

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.ui.common.Notices

/**
 * Thin read and write helpers over Compose state; the Boolean ones differ only in name and all
 * touch the same value field.
 */
private fun readProfile(state: MutableState<BotProfile?>): BotProfile? = state.value
private fun readMuteFlag(state: MutableState<Boolean>): Boolean = state.value
private fun readIntCounter(state: MutableIntState): Int = state.intValue
private fun readWorking(state: MutableState<Boolean>): Boolean = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun readSaving(state: MutableState<Boolean>): Boolean = state.value
private fun readBlocking(state: MutableState<Boolean>): Boolean = state.value
private fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value
private fun readMuted(state: MutableState<Boolean?>): Boolean? = state.value
private fun writeMuteFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeWorking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeBlocking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun toggleMute(scope: CoroutineScope, profile: MutableState<BotProfile?>, muted: MutableState<Boolean?>, container: AppContainer, context: Context) {
    // A profile with no chatId has no chat to mute, so nothing is sent.
    val chatId = readProfile(profile)?.chatId ?: return
    // An unknown mute state counts as not muted
    val target = readMuted(muted) != true
    scope.launch {
        // Sends -1 to mute and 0 to unmute, so a null or false state gives -1 and true gives 0;
        // the shown state then comes from the reply's isMuted rather than from target.
        runCatching { container.api.setMute(chatId, if (target) -1 else 0) }
            .onSuccess { muted.value = it.isMuted }
            .onFailure { Notices.show(context.getString(R.string.profile_mute_failed)) }
    }
}

internal fun clearHistory(scope: CoroutineScope, profile: MutableState<BotProfile?>, container: AppContainer, context: Context) {
    // Without a chatId no request is launched and no notice is shown.
    readProfile(profile)?.chatId?.let { chatId ->
        scope.launch {
            runCatching { container.api.clearChat(chatId) }
                .onSuccess { Notices.show(context.getString(R.string.bot_history_cleared)) }
                .onFailure { Notices.show(context.getString(R.string.profile_clear_failed)) }
        }
    }
}

internal fun openChat(scope: CoroutineScope, profile: MutableState<BotProfile?>, sending: MutableState<Boolean>, context: Context, onOpenChat: (String) -> Unit, container: AppContainer, text: String? = null) {
    val current = readProfile(profile) ?: return
    // The sending flag is set before launching, so a second call made before the first finishes is
    // dropped.
    if (readWorking(sending)) return
    writeWorking(sending, true)
    scope.launch {
        // Falls back to asking the api for the personal chat with this bot's id, and any failure
        // there becomes null.
        val resolved = current.chatId ?: runCatching { container.api.personalChat(current.id).id }.getOrNull()
        when {
            resolved == null -> Notices.show(context.getString(R.string.bot_failed))
            text == null -> onOpenChat(resolved)
            else -> {
                // With text, the message goes out over the socket before the chat opens.
                container.socket.sendMessage(resolved, text)
                onOpenChat(resolved)
            }
        }
        // Clearing the flag here lets the next call run.
        writeWorking(sending, false)
    }
}

internal fun stop(scope: CoroutineScope, profile: MutableState<BotProfile?>, container: AppContainer, context: Context) {
    val current = readProfile(profile) ?: return
    scope.launch {
        runCatching { container.api.block(current.id) }
            .onSuccess {
                // Marks the profile stopped only after block succeeds, copying the snapshot taken
                // at call time.
                profile.value = current.copy(stopped = true)
                Notices.show(context.getString(R.string.bot_stopped_note))
            }
            .onFailure { Notices.show(context.getString(R.string.bot_failed)) }
    }
}

/*
 * Loads the current user's id and a fresh copy of the channel into Compose state for the channel
 * edit page. The job wrapper and the retry wrapper both delegate to one shared reload routine. The
 * name and about fields are filled from the server only once. A failed load shows an error only
 * when no chat has loaded yet, so an earlier copy stays on screen.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.R
import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

internal suspend fun channelEditReloadJob(app: AppContainer,
    myId: MutableState<String>, chatId: String,
    chat: MutableState<Chat?>, loadFailed: MutableState<String>,
    seeded: MutableState<Boolean>,
    name: MutableState<String>, about: MutableState<String>,
    context: Context) =
    channelEditReload(app, myId, chatId, chat, loadFailed,
        seeded, name, about, context)

/**
 * Loads my id and the channel for the edit page; only the first successful load ([seeded] still
 * false) fills the name and about fields, later ones keep the edits.
 */
internal suspend fun channelEditReload(
    app: AppContainer,
    myId: MutableState<String>,
    chatId: String,
    chat: MutableState<Chat?>,
    loadFailed: MutableState<String>,
    seeded: MutableState<Boolean>,
    name: MutableState<String>,
    about: MutableState<String>,
    context: Context,
) {
    myId.value = app.tokens.currentUserId().orEmpty()
    runCatching { app.api.chat(chatId) }
        .onSuccess { fresh ->
            chat.value = fresh
            // Success clears any earlier error text, so a reload that works hides an old failure
            // message.
            loadFailed.value = ""
            if (!seeded.value) {
                name.value = fresh.name.orEmpty()
                about.value = fresh.about.orEmpty()
                seeded.value = true
            }
        }
        .onFailure { if (chat.value == null) loadFailed.value = it.explain(context, R.string.chedit_load_failed) }
}

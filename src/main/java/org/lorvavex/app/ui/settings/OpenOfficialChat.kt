package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlin.coroutines.cancellation.CancellationException
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.common.TabContext

/**
 * Finds the official chat among the user's chats (flagged by
 * [org.lorvavex.app.data.Chat.isOfficial]) and opens it in the tab.
 * If the chat list can't be loaded or has no official chat, an alert is shown instead.
 */
internal suspend fun openOfficialChat(
    tab: TabContext,
    context: Context,
    app: AppContainer,
    alert: MutableState<Pair<String, String>?>,
) {
    // runCatching turns a failure of the chats call into null, so errors end in the alert; cancellation is rethrown.
    val official = runCatching { app.api.chats() }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
        ?.firstOrNull { it.isOfficial }
    if (official != null) {
        tab.openChat(official.id)
    } else {
        alert.value = context.getString(R.string.common_done_title) to
            context.getString(R.string.settings_whats_new_missing)
    }
}

package org.lorvavex.app.ui.bots.manage

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MyBotsAnswer
import org.lorvavex.app.data.myBots
import org.lorvavex.app.ui.common.Notices

// Reloads the list only when an answer has already been loaded.
internal suspend fun loadBotsIfNeeded(answer: MutableState<MyBotsAnswer?>, app: AppContainer, failure: MutableState<String?>, ctx: Context) {
    // While the answer is still null this does nothing, so the first load starts elsewhere.
    if (answer.value != null) load(app, answer, failure, ctx)
}

/** Loads the owner's bots into [answer]; a failure fills [failure] while nothing has loaded,
 * else only shows a notice. */
internal suspend fun load(app: AppContainer, answer: MutableState<MyBotsAnswer?>, failure: MutableState<String?>, ctx: Context) {
    runCatching { app.api.myBots() }
        .onSuccess { answer.value = it; failure.value = null }
        .onFailure {
            val text = botRefusalText(ctx, it)
            if (answer.value == null) failure.value = text else Notices.show(text)
        }
}

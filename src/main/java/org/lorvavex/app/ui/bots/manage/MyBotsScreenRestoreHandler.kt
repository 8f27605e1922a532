/*
 * Turns a tap on a bot into a restore request: restoreHandler closes over the screen's shared
 * states to give a (MyBot) -> Unit callback, and restore launches the request in the given scope,
 * shows a notice for success or refusal, then calls load to refresh answer and failure.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MyBot
import org.lorvavex.app.data.MyBotsAnswer
import org.lorvavex.app.data.restoreMyBot
import org.lorvavex.app.R
import org.lorvavex.app.ui.common.Notices
import kotlinx.coroutines.launch

internal fun restoreHandler(scope: CoroutineScope, restoring: MutableState<String?>, app: AppContainer, ctx: Context, answer: MutableState<MyBotsAnswer?>, failure: MutableState<String?>): (MyBot) -> Unit = { bot -> restore(scope, restoring, app, ctx, answer, failure, bot) }

/** Restores [bot] while [restoring] holds its id, then reloads the list whatever the outcome. */
internal fun restore(
    scope: CoroutineScope,
    restoring: MutableState<String?>,
    app: AppContainer,
    ctx: Context,
    answer: MutableState<MyBotsAnswer?>,
    failure: MutableState<String?>,
    bot: MyBot,
) {
    // While a restore is in flight, further taps on any bot do nothing until the state is cleared.
    if (restoring.value != null) return
    restoring.value = bot.id
    scope.launch {
        runCatching { app.api.restoreMyBot(bot.id) }
            .onSuccess { Notices.show(ctx.getString(R.string.mybots_restored)) }
            .onFailure { Notices.show(botRefusalText(ctx, it)) }
        load(app, answer, failure, ctx)
        restoring.value = null
    }
}

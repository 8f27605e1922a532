package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.restoreMyBot
import org.lorvavex.app.R
import org.lorvavex.app.ui.common.Notices
import kotlinx.coroutines.launch

/** Wraps the restore action for this bot as a click callback. */
internal fun restoreAction(
    scope: CoroutineScope,
    restoring: MutableState<Boolean>,
    app: AppContainer,
    card: BotCard,
    onUpdate: (BotCard) -> Unit,
    context: Context,
): () -> Unit = { restore(scope, restoring, app, card, onUpdate, context) }

/** Restores the deleted bot of [card] while [restoring] is set; the restored card goes to [onUpdate]. */
internal fun restore(
    scope: CoroutineScope,
    restoring: MutableState<Boolean>,
    app: AppContainer,
    card: BotCard,
    onUpdate: (BotCard) -> Unit,
    context: Context,
) {
    if (restoring.value) return
    restoring.value = true
    scope.launch {
        runCatching { app.api.restoreMyBot(card.id) }
            .onSuccess { onUpdate(it); Notices.show(context.getString(R.string.mybots_restored)) }
            .onFailure { Notices.show(botRefusalText(context, it)) }
        restoring.value = false
    }
}

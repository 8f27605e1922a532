package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard

/** Wraps the restore action for this bot as a click callback. */
internal fun restoreAction(
    scope: CoroutineScope,
    restoring: MutableState<Boolean>,
    app: AppContainer,
    card: BotCard,
    onUpdate: (BotCard) -> Unit,
    context: Context,
): () -> Unit = { restore(scope, restoring, app, card, onUpdate, context) }

/*
 * Deletes a bot's picture: the action object holds the inputs so it can serve as a no-argument
 * callback, and each call launches the request under a busy flag.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.deleteBotPicture
import org.lorvavex.app.ui.common.Notices
import kotlinx.coroutines.launch

internal class RemovePictureAction(
    private val scope: CoroutineScope,
    private val pictureBusy: MutableState<Boolean>,
    private val onUpdate: (BotCard) -> Unit,
    private val app: AppContainer,
    private val card: BotCard,
    private val context: Context,
) : () -> Unit {
    override fun invoke() = removePicture(scope, pictureBusy, onUpdate, app, card, context)
}

/** Removes the bot's picture while [busy] is set; the returned card goes to [onUpdate]. */
internal fun removePicture(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onUpdate: (BotCard) -> Unit,
    app: AppContainer,
    card: BotCard,
    context: Context,
) {
    // Set synchronously, before the coroutine starts, so the UI shows busy at once.
    busy.value = true
    scope.launch {
        runCatching { app.api.deleteBotPicture(card.id) }.onSuccess(onUpdate).onFailure { Notices.show(botRefusalText(context, it)) }
        // Reached after either outcome because runCatching captures the failure.
        busy.value = false
    }
}

package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard

internal class RemovePictureAction(
    private val scope: CoroutineScope,
    private val pictureBusy: MutableState<Boolean>,
    private val onUpdate: (BotCard) -> Unit,
    private val app: AppContainer,
    private val card: BotCard,
    private val context: Context,
) : () -> Unit {
    /**
     * Binds removePicture's arguments at construction, so a different card or scope needs a new
     * instance.
     */
    override fun invoke() = removePicture(scope, pictureBusy, onUpdate, app, card, context)
}

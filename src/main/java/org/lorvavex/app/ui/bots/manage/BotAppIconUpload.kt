package org.lorvavex.app.ui.bots.manage

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppSaved
import org.lorvavex.app.data.uploadBotAppIcon
import org.lorvavex.app.media.MediaPrep
import org.lorvavex.app.ui.common.Notices

/** Prepares the picked photo, uploads it as the app's icon and applies the echo;
 *  the prepared file is deleted and the busy flag cleared afterwards. */
internal suspend fun uploadBotAppIconAndNotify(
    context: Context,
    uri: Uri,
    app: AppContainer,
    card: BotCard,
    target: OwnerApp,
    state: BotAppsState,
    onCardUpdate: (BotCard) -> Unit,
    iconBusy: MutableState<Boolean>,
) {
    val file = MediaPrep.preparePhoto(context, uri)
    // Preparation failed, so the busy flag is cleared here because the return skips the cleanup
    // below.
    if (file == null) {
        Notices.show(context.getString(R.string.mybots_picture_failed))
        iconBusy.value = false
        return
    }
    runCatching<OwnerAppSaved> { app.api.uploadBotAppIcon(card.id, target.id, file) }
        .onSuccess { echo ->
            applySaved(state, onCardUpdate, echo)
        }
        .onFailure { e -> Notices.show(botAppRefusalText(context, e)) }
    // Upload failures are caught above, so the file is removed either way; a failed delete is
    // ignored.
    runCatching { file.delete() }
    iconBusy.value = false
}

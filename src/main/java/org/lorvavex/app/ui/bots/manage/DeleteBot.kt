/*
 * Calls the delete API, reports the outcome through Notices, and updates the caller's dialog and
 * progress flags.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.deleteMyBot
import org.lorvavex.app.ui.common.Notices

/** Deletes this bot and shows the date until which it can still be restored. */
internal suspend fun deleteBot(
    app: AppContainer,
    card: BotCard,
    context: Context,
    onDeleted: () -> Unit,
    asking: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    runCatching { app.api.deleteMyBot(card.id) }
        .onSuccess { receipt ->
            Notices.show(context.getString(R.string.mybots_deleted, BotDates.day(receipt.restoreUntil)))
            // asking is cleared only on success, so after a failed delete the confirmation stays
            // open for another try.
            asking.value = false
            onDeleted()
        }
        .onFailure { Notices.show(botRefusalText(context, it)) }
    // Runs after either branch, so the busy flag is cleared whether the delete succeeded or
    // failed.
    busy.value = false
}

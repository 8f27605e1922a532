/*
 * Deletes an owner app on the server, then mirrors the change locally: the app is removed from the
 * list state, and any card in the echo goes to both the caller and the state; a thrown error
 * becomes a refusal notice instead.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.deleteBotApp
import org.lorvavex.app.ui.common.Notices

/** Deletes the app then refreshes both the list (remove) and, when the echo carries one, the card. */
internal suspend fun deleteBotAppAndNotify(
    app: AppContainer,
    card: BotCard,
    existing: OwnerApp,
    state: BotAppsState,
    context: Context,
    onDeleted: () -> Unit,
    onCardUpdate: (BotCard) -> Unit,
) {
    runCatching { app.api.deleteBotApp(card.id, existing.id) }
        .onSuccess { echo ->
            state.remove(existing.id)
            // A null card in the echo skips both card updates, but the removal, the notice and
            // onDeleted still run.
            echo.card?.let { card ->
                onCardUpdate(card)
                state.applyCard(card)
            }
            Notices.show(context.getString(R.string.botapp_deleted))
            onDeleted()
        }
        .onFailure { e -> Notices.show(botAppRefusalText(context, e)) }
}

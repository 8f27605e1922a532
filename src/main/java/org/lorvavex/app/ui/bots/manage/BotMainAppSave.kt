package org.lorvavex.app.ui.bots.manage

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.setBotMainApp
import org.lorvavex.app.ui.common.Notices

/** Commits one main-app change server-side, refreshes the card with the echo, and toasts. */
internal suspend fun saveBotMainApp(
    app: AppContainer, card: BotCard, item: OwnerApp,
    onCardUpdate: (BotCard) -> Unit, context: Context,
) {
    // No runCatching here, so a failed call throws to the caller and neither the card update nor
    // the toast runs.
    onCardUpdate(app.api.setBotMainApp(card.id, item.id))
    Notices.show(context.getString(R.string.botapp_saved))
}

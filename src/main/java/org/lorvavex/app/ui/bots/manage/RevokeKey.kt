/*
 * Revokes the bot's key through the API, shows a success or refusal notice, then asks the caller
 * to reload.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.revokeBotKey
import org.lorvavex.app.ui.common.Notices

internal suspend fun revokeKey(
    onReload: () -> Unit,
    app: AppContainer,
    card: BotCard,
    context: Context,
) {
    runCatching { app.api.revokeBotKey(card.id) }
        .onSuccess { Notices.show(context.getString(R.string.mybots_revoked)) }
        .onFailure { Notices.show(botRefusalText(context, it)) }
    // Runs after either outcome, so the page reloads even after a failed revoke.
    onReload()
}
